/*
 * Contract for sending requests and caching models; CoreComponentImpl builds a Volley-backed one,
 * and CoreServiceProvider calls its initialize first.
 */
package com.linkedin.audiencenetwork.core.networking

import com.linkedin.audiencenetwork.core.Service
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

/**
 * Runs HTTP requests and caches data models.
 */
public interface NetworkService : Service {
    /**
     * Sends [request] unless [httpInterceptor] refuses it; the body is mapped to [responseClass].
     */
    public fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?
    )

    /**
     * Takes several interceptors; AuthenticationServiceImpl passes an empty list, so its token
     * request goes through none.
     */
    public fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    )

    /**
     * The cache takes kotlinx serialization strategies, unlike the Gson-based key-value store, and
     * its ttl may be null.
     */
    public fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T?

    public fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, value: T, ttl: Long?)

    public fun removeDataFromCache(key: String): Boolean
}
