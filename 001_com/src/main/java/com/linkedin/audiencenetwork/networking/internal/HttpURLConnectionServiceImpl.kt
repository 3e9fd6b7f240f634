/*
 * Sends HTTP requests through java.net.HttpURLConnection on the IO coroutine context and reports
 * each outcome to a caller-supplied listener. Before any connection is opened, a request passes
 * through its interceptors, and any one of them can stop it. The logger and mutex are lateinit and
 * are set only by inject, so inject must run before initialize, shutdown or execute. Shutdown
 * clears the initialized flag, and initialize sets it under the mutex before reporting the result
 * on the main context. The cache methods store nothing.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

class HttpURLConnectionServiceImpl(
    private val gson: Gson,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
) : NetworkService {

    private var liUncaughtExceptionHandler: LiUncaughtExceptionHandler? = null
    private lateinit var logger: Logger
    /**
     * Volatile so that isInitialized, called from any thread, sees the latest value written by the
     * initialize and shutdown coroutines.
     */
    @Volatile private var isHttpURLConnectionServiceInitialized = false
    /**
     * Held for the whole check, set and callback in initialize, so overlapping initialize calls
     * run one after another.
     */
    private lateinit var mutex: Mutex

    /**
     * Returns at once; the check and set happen later on the IO context, so a second call only
     * logs and still passes true to complete.
     */
    override fun initialize(complete: (success: Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(HttpURLConnectionServiceImpl::class.java.simpleName, { "Initializing HttpURLConnectionService" })
            mutex.lock()
            try {
                if (isHttpURLConnectionServiceInitialized) {
                    logger.debug(HttpURLConnectionServiceImpl::class.java.simpleName, { "HttpURLConnectionService is already initialized" })
                } else {
                    isHttpURLConnectionServiceInitialized = true
                }
                // The mutex stays held while complete runs on the main context, so a concurrent
                // initialize waits until this callback has finished.
                withContext(mainCoroutineContext) { complete(isHttpURLConnectionServiceInitialized) }
            } finally {
                // Unlocking in finally keeps the mutex from staying locked if complete throws.
                mutex.unlock()
            }
        }
    }

    override fun isInitialized(): Boolean {
        return isHttpURLConnectionServiceInitialized
    }

    /**
     * Only clears the flag, and does so asynchronously, so isInitialized can still return true
     * right after this returns.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(HttpURLConnectionServiceImpl::class.java.simpleName, { "Shutting down HttpURLConnectionService" })
            isHttpURLConnectionServiceInitialized = false
        }
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?,
    ) {
        // A null interceptor becomes an empty list, so both overloads share the list-based path.
        execute(
            request,
            listener,
            responseClass,
            if (httpInterceptor != null) listOf(httpInterceptor) else emptyList(),
        )
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>,
    ) {
        logger.debug(HttpURLConnectionServiceImpl::class.java.simpleName, { "Executing request: ${request.url}" })
        CoroutineScope(ioCoroutineContext).launch {
            // Stop at the first interceptor that refuses the request
            httpInterceptors.forEach {
                // Interceptors are checked in list order, and one only acts when shouldIntercept
                // matches. With [A not matching, B refusing], A is skipped, B refuses, onFailure
                // is called, and no connection is opened.
                if (it.shouldIntercept(request) && !it.intercept(request).proceed) {
                    val errorMessage = "One of the HttpInterceptors doesn't want to proceed, returning the request"
                    logger.warn(HttpURLConnectionServiceImpl::class.java.simpleName, { errorMessage })
                    listener.onFailure(errorMessage)
                    return@launch
                }
            }

            // Forwards both outcomes unchanged to the caller's listener.
            val responseListener = object : HttpResponseListener<T> {
                override fun onSuccess(response: T, statusCode: Int) {
                    listener.onSuccess(response, statusCode)
                }

                override fun onFailure(error: String, statusCode: Int) {
                    listener.onFailure(error, statusCode)
                }
            }

            val httpURLConnection = URL(request.url).openConnection() as HttpURLConnection
            with(HttpURLConnectionExtensions) {
                try {
                    // Writing a body connects, so a refused connection fails here too.
                    HttpURLConnectionHelper.addFieldsInRequest(httpURLConnection, request)
                    // If writing the body already connected, this call does nothing, as
                    // HttpURLConnection ignores connect once connected.
                    httpURLConnection.connect()
                    HttpURLConnectionHelper.handleNetworkResponse(httpURLConnection, responseClass, responseListener, gson, logger)
                } catch (exception: Exception) {
                    logger.error(HttpURLConnectionServiceImpl::class.java.simpleName, { "Exception while executing the request: ${exception.message}" })
                    responseListener.onFailure("Exception while executing the request: ${exception.message}")
                } finally {
                    // Runs on both the success and failure paths, so the connection is released
                    // either way.
                    httpURLConnection.disconnect()
                }
            }
        }
    }

    /**
     * Nothing is ever stored, so a lookup returns null for every key.
     */
    override fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T? {
        // Empty Implementation.
        return null
    }

    override fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, value: T, ttl: Long?) {
        // Empty Implementation.
    }

    /**
     * Returns true for every key, even though nothing was removed.
     */
    override fun removeDataFromCache(key: String): Boolean {
        // Empty Implementation.
        return true
    }

    /**
     * Must be called before any other method, because the logger and mutex are lateinit and
     * reading them earlier throws.
     */
    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        mutex: Mutex,
    ) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.mutex = mutex
    }
}
