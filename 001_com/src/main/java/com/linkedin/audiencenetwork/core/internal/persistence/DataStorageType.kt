/*
 * Each constant removes a key from its own storage in the store, so a removal dispatches on the
 * type the directory recorded. Constant names are what the directory records, and getFromDirectory
 * maps them back with valueOf.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

/**
 * Where [KeyValueStoreImpl] keeps a key.
 */
internal enum class DataStorageType {
    SHARED_PREFERENCES {
        override suspend fun removeInStorage(store: KeyValueStoreImpl, key: String): Boolean =
            store.sharedPreferencesStorage.remove(key)
    },
    FILE {
        override suspend fun removeInStorage(store: KeyValueStoreImpl, key: String): Boolean =
            store.fileStorage.remove(key)
    };

    /**
     * Removes [key] from the storage of [store] that this type names.
     */
    abstract suspend fun removeInStorage(store: KeyValueStoreImpl, key: String): Boolean
}
