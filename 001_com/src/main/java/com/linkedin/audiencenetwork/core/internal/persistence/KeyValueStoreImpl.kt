/*
 * Stores values under string keys in one of two backends, a shared-preferences store or a file
 * store, and records each key's backend in a directory so reads and removals go to the right one.
 * Every public call switches to the IO coroutine context, looks the key up in the directory, and
 * delegates to the matching backend. Each put first removes any earlier value for the key, writes
 * the new one, then records the backend in the directory. JSON objects and byte data of two MiB or
 * more go to files; all other values go to shared preferences.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.persistence.DataStorageType.FILE
import com.linkedin.audiencenetwork.core.internal.persistence.DataStorageType.SHARED_PREFERENCES
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Suppress("TooManyFunctions")
internal class KeyValueStoreImpl(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    gson: Gson
) : KeyValueStore {

    companion object {
        /**
         * 1024 * 1024 = 1,048,576 bytes, the unit that dataIsLarge divides by.
         */
        private const val BytesInMb = 1024 * 1024
    }

    /**
     * Both backends are built from the same context and module name, so each instance works on
     * storage for one module.
     */
    internal val fileStorage: FileStorage = FileStorage(
        appContext,
        moduleName,
        logger,
        ioCoroutineContext,
        liUncaughtExceptionHandler
    )
    internal val sharedPreferencesStorage: SharedPreferencesStorage = SharedPreferencesStorage(
        appContext,
        moduleName,
        logger,
        ioCoroutineContext,
        liUncaughtExceptionHandler,
        gson
    )
    /**
     * Maps each key to the DataStorageType holding its value; a key missing here is treated as
     * absent even if a backend still has data for it.
     */
    private val directorySharedPreferences =
        DirectorySharedPreferences(appContext, ioCoroutineContext)

    /**
     * The constructor returns before this coroutine runs. In the code here, only this
     * initialization takes the mutex, so calls made right after construction are not held back by
     * it.
     */
    init {
        // Stores are initialized in the background while holding the shared mutex
        CoroutineScope(ioCoroutineContext).launch {
            mutex.withLock {
                initializeStores()
            }
        }
    }

    override suspend fun clear(): Boolean = withContext(ioCoroutineContext) {
        // Because of &&, the file store is not cleared if clearing shared preferences fails.
        // Directory entries are not touched here.
        sharedPreferencesStorage.clearAll() && fileStorage.clearAll()
    }

    override suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        // A key with no directory entry gives false without asking either backend.
        when (getStorageInformation(key)) {
            null -> false
            SHARED_PREFERENCES -> sharedPreferencesStorage.contains(key)
            FILE -> fileStorage.contains(key)
        }
    }

    override suspend fun getBoolean(key: String): Boolean? = withContext(ioCoroutineContext) {
        // This type is only kept in shared preferences, so a key recorded under FILE also yields
        // null.
        when (getStorageInformation(key)) {
            SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Boolean::class)
            else -> null
        }
    }

    override suspend fun getByteArray(key: String): ByteArray? = withContext(ioCoroutineContext) {
        // Byte arrays may live in either backend, depending on the size when they were put.
        when (getStorageInformation(key)) {
            SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, ByteArray::class)
            FILE -> fileStorage.get(key, ByteArray::class)
            else -> null
        }
    }

    override suspend fun <T : DataModel> getDataModel(
        key: String,
        modelClass: KClass<T>
    ): T? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            // Models are read straight from the shared-preferences store, not through
            // getFromSharedPreferencesStorage.
            SHARED_PREFERENCES -> sharedPreferencesStorage.getDataModel(key, modelClass)
            else -> null
        }
    }

    override suspend fun getFloat(key: String): Float? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Float::class)
            else -> null
        }
    }

    override suspend fun getInputStream(key: String): InputStream? =
        withContext(ioCoroutineContext) {
            when (getStorageInformation(key)) {
                SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, InputStream::class)
                FILE -> fileStorage.get(key, InputStream::class)
                else -> null
            }
        }

    override suspend fun getInt(key: String): Int? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Int::class)
            else -> null
        }
    }

    override suspend fun getJSONObject(key: String): JSONObject? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, JSONObject::class)
            FILE -> fileStorage.get(key, JSONObject::class)
            else -> null
        }
    }

    override suspend fun getLong(key: String): Long? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Long::class)
            else -> null
        }
    }

    override suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? =
        withContext(ioCoroutineContext) {
            when (getStorageInformation(key)) {
                SHARED_PREFERENCES -> getSetFromSharedPreferencesStorage(key, elementClass)
                else -> null
            }
        }

    override suspend fun getString(key: String): String? = withContext(ioCoroutineContext) {
        when (getStorageInformation(key)) {
            SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, String::class)
            else -> null
        }
    }

    override suspend fun put(key: String, value: String): Boolean = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun remove(key: String): Boolean = withContext(ioCoroutineContext) {
        // Keeps the backend found here, because the directory entry is deleted before the value
        // is.
        val storage = getStorageInformation(key) ?: return@withContext false
        // Each failing step returns false. If removing the directory entry succeeds, the stored
        // value is removed next; if that fails, the data stays without an entry.
        if (!directorySharedPreferences.containsInDirectory(key)) return@withContext false
        if (!directorySharedPreferences.removeFromDirectory(key)) return@withContext false
        remove(key, storage)
    }

    /**
     * Booleans, numbers, strings, sets and models always go to shared preferences, whatever their
     * size.
     */
    override suspend fun put(key: String, value: Boolean): Boolean = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Int): Boolean = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Long): Boolean = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Float): Boolean = withContext(ioCoroutineContext) {
        putInSharedPreferencesStorage(key, value)
    }

    override suspend fun <T : Any> put(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>
    ): Boolean =
        withContext(ioCoroutineContext) {
            putSetInSharedPreferencesStorage(key, value, elementClass)
        }

    override suspend fun put(key: String, data: JSONObject): Boolean =
        withContext(ioCoroutineContext) {
            // The size is that of the JSON text as bytes, so a large object is written to a file
            // and later read back from FILE by getJSONObject.
            if (!dataIsLarge(data)) {
                putInSharedPreferencesStorage(key, data)
            } else {
                putInFile(key, data)
            }
        }

    override suspend fun put(key: String, data: ByteArray): Boolean =
        withContext(ioCoroutineContext) {
            if (dataIsLarge(data)) {
                putInFile(key, data)
            } else {
                putInSharedPreferencesStorage(key, data)
            }
        }

    override suspend fun put(key: String, stream: InputStream): Boolean =
        withContext(ioCoroutineContext) {
            // The stream is read once into memory and sized from those bytes, which the store then
            // reads from the start.
            val bytes = stream.use { it.readBytes() }
            // A fresh stream over the copied bytes is stored, because the original has already
            // been read and closed.
            val data = ByteArrayInputStream(bytes)
            // The size is measured on the byte array rather than the stream, so measuring does not
            // consume the stream passed to the store.
            if (!dataIsLarge(bytes)) {
                putInSharedPreferencesStorage(key, data)
            } else {
                putInFile(key, data)
            }
        }

    override suspend fun put(key: String, model: DataModel): Boolean =
        withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, model)
        }

    // Measuring an InputStream reads it fully and closes it
    private fun <T: Any> dataIsLarge(data: T): Boolean {
        // Types other than these three count as size 1, so they are never large.
        val size = when (data) {
            is JSONObject -> data.toString().toByteArray().size
            is ByteArray -> data.size
            is InputStream -> data.use { it.readBytes().size }
            else -> 1
        }
        // Integer division, so 1,572,864 bytes gives 1 and stays small, while 2,097,152 bytes
        // gives 2 and counts as large.
        return size / BytesInMb > 1
    }

    private suspend fun <T : Any> getFromSharedPreferencesStorage(
        key: String,
        valueType: KClass<T>
    ): T? = withContext(ioCoroutineContext) {
        sharedPreferencesStorage.get(key, valueType)
    }

    private suspend fun <T : Any> getSetFromSharedPreferencesStorage(
        key: String,
        elementClass: KClass<T>
    ): Set<T>? = withContext(ioCoroutineContext) {
        sharedPreferencesStorage.getSet(key, elementClass)
    }

    private suspend fun getStorageInformation(key: String) = withContext(ioCoroutineContext) {
        // Returns the recorded DataStorageType, or null when the key has no entry.
        directorySharedPreferences.getFromDirectory(key)
    }

    private suspend fun initializeStores() = withContext(ioCoroutineContext) {
        // Only the file store is initialized; shared preferences need no step here.
        fileStorage.initializeAll()
    }

    private suspend fun <T: Any> putInFile(key: String, data: T): Boolean =
        withContext(ioCoroutineContext) {
            // Clears any earlier value and its directory entry, wherever they were, so a key never
            // has data in both backends. The result is ignored because a missing key also returns
            // false.
            remove(key)
            // If the file write fails, && skips the directory entry, so the key stays absent after
            // its old value was removed.
            fileStorage.put(key, data) && storeInDirectory(key, FILE)
        }

    private suspend fun <T : Any> putInSharedPreferencesStorage(
        key: String,
        value: T
    ): Boolean = withContext(ioCoroutineContext) {
        // Same order as putInFile: drop the old value and entry, write, then record
        // SHARED_PREFERENCES.
        remove(key)
        sharedPreferencesStorage.put(key, value) && storeInDirectory(key, SHARED_PREFERENCES)
    }

    private suspend fun <T : Any> putSetInSharedPreferencesStorage(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>
    ): Boolean = withContext(ioCoroutineContext) {
        remove(key)
        // Sets take their own backend call because the element class is passed along with the
        // values.
        sharedPreferencesStorage.putSet(key, value, elementClass) &&
            storeInDirectory(key, SHARED_PREFERENCES)
    }

    private suspend fun storeInDirectory(
        key: String,
        storage: DataStorageType
    ): Boolean = withContext(ioCoroutineContext) {
        // The value is written before its directory entry. If recording the entry fails, the value
        // is removed again, so no unlisted data stays in storage, and the put fails.
        if (directorySharedPreferences.storeInDirectory(key, storage)) {
            true
        } else {
            // Returns false even when this removal succeeds, so callers see the put as failed.
            remove(key, storage)
            false
        }
    }

    private suspend fun remove(
        key: String,
        storage: DataStorageType
    ): Boolean = withContext(ioCoroutineContext) {
        // The storage type chooses how to remove the key and is given this store so it can reach
        // the backends.
        storage.removeInStorage(this@KeyValueStoreImpl, key)
    }
}
