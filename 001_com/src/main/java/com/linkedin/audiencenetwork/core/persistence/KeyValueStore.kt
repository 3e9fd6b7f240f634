/*
 * Declares a suspending key-value store contract. Each supported value type gets a put overload
 * that returns a Boolean and a matching typed getter that returns a nullable value. Removal, a
 * presence check and clearing the whole store complete it. Nothing here reports which type a key
 * holds, so callers must read a key with the getter matching what they wrote.
 */
package com.linkedin.audiencenetwork.core.persistence

import com.linkedin.audiencenetwork.core.data.DataModel
import java.io.InputStream
import kotlin.reflect.KClass
import org.json.JSONObject

/**
 * A key-value store that supports coroutines and returns nullable data types.
 */
interface KeyValueStore {

    suspend fun put(key: String, value: Int): Boolean
    suspend fun getInt(key: String): Int?

    suspend fun put(key: String, value: Float): Boolean
    suspend fun getFloat(key: String): Float?

    suspend fun put(key: String, value: String): Boolean
    suspend fun getString(key: String): String?

    suspend fun put(key: String, value: Boolean): Boolean
    suspend fun getBoolean(key: String): Boolean?

    suspend fun put(key: String, value: Long): Boolean
    suspend fun getLong(key: String): Long?

    suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>): Boolean
    /**
     * The element class is passed explicitly because generic type arguments are erased at runtime,
     * so an implementation could not otherwise know the set's element type.
     */
    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>?

    suspend fun put(key: String, model: DataModel): Boolean
    suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T?

    suspend fun put(key: String, data: JSONObject): Boolean
    suspend fun getJSONObject(key: String): JSONObject?

    suspend fun put(key: String, data: ByteArray): Boolean
    suspend fun getByteArray(key: String): ByteArray?

    suspend fun put(key: String, stream: InputStream): Boolean
    suspend fun getInputStream(key: String): InputStream?

    suspend fun remove(key: String): Boolean
    suspend fun contains(key: String): Boolean
    suspend fun clear(): Boolean
}
