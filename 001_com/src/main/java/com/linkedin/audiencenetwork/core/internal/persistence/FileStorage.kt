/*
 * Stores values as files in one directory per module under the app's files directory, one file per
 * key. put first creates that directory through initializeAll. It then picks an extension from the
 * value's runtime type and writes the bytes. get builds the same file name from the requested
 * class and turns the bytes back into that type. contains and remove match files by name with the
 * extension stripped, so they find a key whatever type it was stored as. Every public call runs on
 * the injected IO context, and failures to open, read or write become null or false after being
 * passed to the exception handler.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

internal class FileStorage(
    private val appContext: Context,
    private val moduleName: String,
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
) {
    /**
     * Only a path; the directory itself is created by initializeAll, which put calls before each
     * write.
     */
    private val moduleDirectory = File(appContext.filesDir, moduleName)

    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        getFileFromFileName(key)?.exists() == true
    }

    suspend fun <T : Any> get(
        key: String,
        valueType: KClass<T>,
    ): T? = withContext(ioCoroutineContext) {
        // get("a", String::class) opens "a.txt"; an unhandled class gives a bare name, and the
        // when below returns null for it anyway.
        val fileNameWithExtension = getFileNameWithExtension(key, valueType)
        val file = File(moduleDirectory, fileNameWithExtension)
        val fileInputStream = try {
            FileInputStream(file)
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                "FileStorage",
                message = { "Unable to open file for key: $key" },
                throwable = e,
            )
            return@withContext null
        }
        try {
            // The bytes are read back exactly as they were written; text types decode them as
            // UTF-8.
            val bytes = fileInputStream.use { it.readBytes() }
            // String, ByteArray and InputStream share the .txt name, so a value stored as one can
            // be read back as another; invalid JSON throws into the catch below.
            when (valueType) {
                String::class -> bytes.decodeToString() as? T
                JSONObject::class -> JSONObject(bytes.decodeToString()) as? T
                ByteArray::class -> bytes as? T
                InputStream::class -> ByteArrayInputStream(bytes) as? T
                else -> null
            }
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                "FileStorage",
                message = { "Unable to read file for key: $key" },
                throwable = e,
            )
            null
        }
    }

    suspend fun <T> put(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        val isInitialized = initializeAll()
        if (!isInitialized) {
            logger.error("FileStorage", { "Module directory unavailable, cannot store key: $key" }, null)
            false
        } else {
            putInFile(key, value)
        }
    }

    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        moduleDirectory.deleteRecursively()
    }

    /**
     * A key with no file is logged but still reports true, so removing an absent key is not a
     * failure.
     */
    suspend fun remove(fileName: String): Boolean = withContext(ioCoroutineContext) {
        val file = getFileFromFileName(fileName)
        if (file != null) {
            file.delete()
        } else {
            logger.error("FileStorage", { "No file found to remove for: $fileName" }, null)
            true
        }
    }

    suspend fun initializeAll(): Boolean = withContext(ioCoroutineContext) {
        if (!moduleDirectory.exists() && !moduleDirectory.mkdirs()) {
            logger.error("FileStorage", { "Unable to create module directory" }, null)
            return@withContext false
        } else return@withContext true
    }

    // Matches stored files by their name without the extension
    private fun getFileFromFileName(fileName: String): File? {
        // Only the last dot starts the extension, so "a.b.txt" is matched by the name "a.b".
        val files = moduleDirectory.listFiles { _, fileNameWithExtension ->
            val fileNameWithoutExtension =
                fileNameWithExtension.substringBeforeLast('.')
            fileNameWithoutExtension == fileName
        }
        // listFiles gives null when the directory is missing. If one key exists under two
        // extensions, such as "a.txt" and "a.json", whichever is listed first wins.
        if (!files.isNullOrEmpty()) {
            return files[0]
        } else return null
    }

    private fun <T : Any> getFileNameWithExtension(key: String, valueType: KClass<T>): String {
        return when (valueType) {
            JSONObject::class -> "$key.json"
            (String::class), (ByteArray::class), (InputStream::class) -> "$key.txt"
            else -> key
        }
    }

    /**
     * Chosen by the runtime type of the value; it must give the same names as the KClass overload
     * above, or get will not find what put wrote.
     */
    private fun <T> getFileNameWithExtension(key: String, data: T): String {
        return when (data) {
            is JSONObject -> "$key.json"
            is String -> "$key.txt"
            is ByteArray -> "$key.txt"
            is InputStream -> "$key.txt"
            else -> key
        }
    }

    private suspend fun <T> putInFile(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        val fileNameWithExtension = getFileNameWithExtension(key, value)
        val file = File(moduleDirectory, fileNameWithExtension)
        val fileOutputStream = try {
            // Opening truncates any existing file, so a new value replaces the old bytes.
            FileOutputStream(file)
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                "FileStorage",
                throwable = e,
            )
            logger.error(
                "FileStorage",
                { "Unable to open file $fileNameWithExtension for key: $key" },
                e,
            )
            return@withContext false
        }
        try {
            fileOutputStream.use { outputStream ->
                var isSuccess: Boolean? = null
                if (value is InputStream) {
                    value.use {
                        // Rewinds to the stream's mark; a stream without mark support throws here,
                        // which the catch below turns into false. The use block also closes the
                        // caller's stream.
                        it.reset()
                        // An empty stream copies 0 bytes and reports false, although an empty file
                        // is left behind.
                        isSuccess = it.copyTo(outputStream) > 0
                    }
                } else {
                    val bytes = when (value) {
                        is JSONObject -> value.toString().toByteArray()
                        is String -> value.toByteArray()
                        is ByteArray -> value
                        else -> null
                    }
                    // A value of any other type leaves bytes null, so isSuccess stays null and
                    // false is returned after an empty file was created.
                    if (bytes != null) {
                        outputStream.write(bytes)
                        isSuccess = true
                    }
                }
                // Returning from inside use still closes the output stream before the result
                // leaves withContext.
                return@withContext isSuccess ?: false
            }
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                "FileStorage",
                throwable = e,
            )
            logger.error(
                "FileStorage",
                { "Unable to write file $fileNameWithExtension for key: $key" },
                e,
            )
            return@withContext false
        }
    }
}
