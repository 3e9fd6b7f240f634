/*
 * Maps each store key to the name of the DataStorageType that holds it, in one private
 * SharedPreferences file, and runs every access on the IO context.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Records which [DataStorageType] holds each key of a [KeyValueStoreImpl].
 */
internal class DirectorySharedPreferences(
    appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext
) {
    private val directory =
        appContext.getSharedPreferences(DIRECTORY_SHARED_PREF_ID, Context.MODE_PRIVATE)

    suspend fun storeInDirectory(key: String, storage: DataStorageType): Boolean =
        withContext(ioCoroutineContext) {
            // commit writes synchronously and returns whether the write succeeded, which becomes
            // the result.
            directory.edit().putString(key, storage.name).commit()
        }

    suspend fun getFromDirectory(key: String): DataStorageType? = withContext(ioCoroutineContext) {
        // A name that matches no constant makes valueOf throw IllegalArgumentException; an absent
        // key gives null.
        directory.getString(key, null)?.let { DataStorageType.valueOf(it) }
    }

    suspend fun containsInDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        directory.contains(key)
    }

    /**
     * Removing a key that isn't there still commits and reports the commit's result.
     */
    suspend fun removeFromDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        directory.edit().remove(key).commit()
    }

    private companion object {
        const val DIRECTORY_SHARED_PREF_ID = "key_value_store_directory"
    }
}
