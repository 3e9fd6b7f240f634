/*
 * Typed reads and writes over one SharedPreferences file named after the module. Reads go through
 * read, which answers null for an absent key and turns any parse or type error into a reported
 * non-fatal null. Writes pick the encoding from the value's runtime type and commit synchronously.
 * All work runs on the IO context.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

/**
 * Keeps the values of one module in its own SharedPreferences file. Byte arrays and streams are
 * kept as Base64, JSON objects as text, data models and sets as Gson JSON.
 */
internal class SharedPreferencesStorage(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val gson: Gson
) {
    private val sharedPreferences = appContext.getSharedPreferences(moduleName, Context.MODE_PRIVATE)

    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.contains(key)
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? = read(key) {
        // The match is on the exact class, so a subtype such as FileInputStream, or any type not
        // listed, reads as null. The fallback defaults are never returned, because read has
        // already checked that the key exists.
        when (valueType) {
            String::class -> sharedPreferences.getString(key, null)
            Boolean::class -> sharedPreferences.getBoolean(key, false)
            // A key stored with another type, for example a String read as Int, throws
            // ClassCastException and so reaches read's handler.
            Int::class -> sharedPreferences.getInt(key, 0)
            Long::class -> sharedPreferences.getLong(key, 0)
            Float::class -> sharedPreferences.getFloat(key, 0f)
            JSONObject::class -> JSONObject(sharedPreferences.getString(key, null)!!)
            ByteArray::class -> decode(key)
            InputStream::class -> ByteArrayInputStream(decode(key))
            else -> null
        } as T?
    }

    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? = read(key) {
        // The set is rebuilt with a parameterized Set type, so Gson restores elements of
        // elementClass rather than generic maps.
        gson.fromJson<Set<T>>(sharedPreferences.getString(key, null), setType(elementClass))
    }

    suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T? = read(key) {
        gson.fromJson(sharedPreferences.getString(key, null), modelClass.java)
    }

    suspend fun <T : Any> put(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        val editor = sharedPreferences.edit()
        // Dispatch is on the runtime type. An InputStream is reset, read fully and closed by use,
        // so the caller's stream is spent afterwards; a stream that can't reset throws out of put.
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is JSONObject -> editor.putString(key, value.toString())
            is ByteArray -> editor.putString(key, Base64.encodeToString(value, Base64.NO_WRAP))
            // The stream is rewound to its mark first, as FileStorage does.
            is InputStream -> editor.putString(
                key,
                Base64.encodeToString(value.apply { reset() }.use { it.readBytes() }, Base64.NO_WRAP)
            )
            is DataModel -> editor.putString(key, gson.toJson(value))
            else -> {
                // Unsupported values are logged and report false without writing anything.
                logger.error(TAG, { "Unsupported type ${value::class} for key: $key" })
                return@withContext false
            }
        }
        // commit returns false if the write fails, and that is what the caller receives.
        editor.commit()
    }

    suspend fun <T : Any> putSet(key: String, value: Set<T>, elementClass: KClass<T>): Boolean =
        withContext(ioCoroutineContext) {
            sharedPreferences.edit().putString(key, gson.toJson(value, setType(elementClass))).commit()
        }

    suspend fun remove(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.edit().remove(key).commit()
    }

    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.edit().clear().commit()
    }

    /**
     * javaObjectType gives the boxed class, for example Integer for Int, since a type argument
     * can't be primitive.
     */
    private fun <T : Any> setType(elementClass: KClass<T>) =
        TypeToken.getParameterized(Set::class.java, elementClass.javaObjectType).type

    /**
     * A malformed Base64 string throws IllegalArgumentException, which read catches.
     */
    private fun decode(key: String): ByteArray =
        Base64.decode(sharedPreferences.getString(key, null), Base64.NO_WRAP)

    /**
     * Runs [block] for a key that is present; a value that can't be read as asked is reported and
     * reads as null.
     */
    private suspend fun <T> read(key: String, block: () -> T?): T? = withContext(ioCoroutineContext) {
        if (!sharedPreferences.contains(key)) return@withContext null
        try {
            block()
        } catch (e: Exception) {
            // In a development build the exception is rethrown from here; otherwise null is
            // returned.
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                TAG,
                message = { "Unable to read key: $key" },
                throwable = e,
            )
            null
        }
    }

    private companion object {
        const val TAG = "SharedPreferencesStorage"
    }
}
