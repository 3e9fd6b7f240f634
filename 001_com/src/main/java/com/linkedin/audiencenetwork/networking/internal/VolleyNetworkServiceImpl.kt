package com.linkedin.audiencenetwork.networking.internal

import android.content.Context

import com.android.volley.Cache
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

/**
 * An implementation of the [NetworkService] using Volley to run network requests.
 */
@Suppress("TooManyFunctions")
internal class VolleyNetworkServiceImpl(
    private val appContext: Context,
    private val gson: Gson,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
    private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    private val mainCoroutineContext: CoroutineContext
) : NetworkService {

    /**
     * [TelemetryService] object passed to the Volley requests.
     */
    private lateinit var telemetryService: TelemetryService

    /**
     * [Logger] object to use for printing logs to console.
     */
    private lateinit var logger: Logger

    /**
     * [LiUncaughtExceptionHandler] object to use for handling exceptions.
     */
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler

    /**
     * [Clock] object to use for getting current timestamps.
     */
    private lateinit var clock: Clock

    /**
     * Mutex instance for thread-safe initialization state management.
     */
    private lateinit var mutex: Mutex

    /**
     * Whether the [VolleyNetworkServiceImpl] is currently initialized.
     */
    @Volatile
    private var isVolleyNetworkServiceInitialized: Boolean = false

    /**
     * Injects the dependencies of the service.
     *
     * @param liUncaughtExceptionHandler used to report handled exceptions.
     * @param logger used to print logs.
     * @param telemetryService passed to the Volley requests.
     * @param mutex used to synchronize initialization of the service.
     * @param clock used to get current timestamps.
     */
    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock
    ) {
        // These fields are lateinit, so inject must run before initialize, shutdown, execute or
        // putDataModelInCache, which read them. Reading them earlier throws
        // UninitializedPropertyAccessException.
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.telemetryService = telemetryService
        this.mutex = mutex
        this.clock = clock
    }

    /**
     * Volley request queue that runs the requests and holds the response cache.
     */
    private val queue: RequestQueue = Volley.newRequestQueue(this.appContext)

    /**
     * Starts the request queue, unless the initialization is done for shutdown,
     * and reports the result on the main context.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, { "initialize() called" })
            // Hold the mutex while checking and updating the initialization state
            mutex.lock()
            try {
                if (isVolleyNetworkServiceInitialized) {
                    logger.debug(TAG, { "VolleyNetworkService is already initialized" })
                } else {
                    var extraMetadata = ""
                    // This runs on the IO context, where the SharedPreferences read is done. It
                    // happens only while the service is not initialized; once initialized, later
                    // calls skip this block.
                    val sharedPreferences = appContext.getSharedPreferences(
                        SHARED_PREF_ID,
                        Context.MODE_PRIVATE
                    )
                    val isInitializeForShutdown = sharedPreferences.getBoolean(
                        INITIALIZATION_FOR_SHUTDOWN_KEY,
                        false
                    )

                    // When the flag is set, queue.start() is skipped, but the service is still
                    // marked initialized below. isInitialized() then returns true and execute()
                    // keeps adding requests to the queue.
                    if (isInitializeForShutdown) {
                        // Initialization for shutdown: the queue is not started
                        extraMetadata = INITIALIZATION_FOR_SHUTDOWN
                    } else {
                        // Starts the cache and network dispatchers of the queue
                        queue.start()
                    }

                    // This is set in both branches, so a for-shutdown initialization also counts
                    // as initialized.
                    isVolleyNetworkServiceInitialized = true
                    logger.debug(TAG, { "initialize($extraMetadata) success? $isVolleyNetworkServiceInitialized" })
                }

                // Switch to the main context before calling complete
                withContext(mainCoroutineContext) {
                    // complete is called on every call, including when the service was already
                    // initialized. It runs before mutex.unlock in the finally block, and unlock still
                    // runs if complete throws.
                    complete(isVolleyNetworkServiceInitialized)
                }
            } finally {
                mutex.unlock()
            }
        }
    }

    /**
     * Marks the service as not initialized and stops the request queue.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, { "shutdown() called" })
            // The flag is cleared before the queue is stopped, under the same mutex as initialize,
            // so an initialize() never runs between the two. A later initialize() passes the check
            // again and calls queue.start().
            mutex.lock()
            try {
                isVolleyNetworkServiceInitialized = false
                queue.stop()
            } finally {
                mutex.unlock()
            }
        }
    }

    /**
     * Executes a [HttpRequest] and delivers the result to the [HttpResponseListener].
     *
     * @param request contains all of the parameters necessary for sending the Http request
     * @param listener [HttpResponseListener] receiving the result of the request
     * @param httpInterceptor [HttpInterceptor] intercepts the request/response and decides to allow pass through or stop
     * @param responseClass where to map the Network response to
     */
    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?
    ) {
        // A null interceptor becomes an empty list, which takes the direct-to-queue path.
        execute(
            request = request,
            listener = listener,
            responseClass = responseClass,
            httpInterceptors = if (httpInterceptor != null) listOf(httpInterceptor) else emptyList()
        )
    }

    /**
     * Runs the request through the given interceptors and adds it to the Volley queue,
     * unless one of the interceptors doesn't want to proceed.
     */
    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        logger.debug(TAG, { "execute(): $request" })

        // The response listener is built before the interceptors are consulted, so it is created
        // even when the request is stopped and never queued.
        val responseListener = ExecuteResponseListener(httpInterceptors, request, listener)
        val volleyRequest = VolleyHttpRequest(
            libraryRequest = request,
            responseListener = responseListener,
            responseClass = responseClass,
            liUncaughtExceptionHandler = liUncaughtExceptionHandler,
            logger = logger,
            gson = gson,
            ioCoroutineContext = ioCoroutineContext,
            telemetryService = telemetryService
        )

        if (httpInterceptors.isEmpty()) {
            // No interceptor added to request, directly adding to queue
            logger.debug(TAG, { "No interceptors for the request" })
            logger.debug(TAG, { "Adding request to the queue: $request" })
            queue.add(volleyRequest)
        } else {
            var matchingInterceptorFound = false

            // Check whether any interceptors want to intercept the request
            for (interceptor in httpInterceptors) {
                if (interceptor.shouldIntercept(request)) {
                    matchingInterceptorFound = true
                    break
                }
            }

            if (!matchingInterceptorFound) {
                // No matching interceptors, directly adding to queue
                logger.debug(TAG, { "No matching interceptors for the request" })
                logger.debug(TAG, { "Adding unintercepted request to the queue: $request" })
                queue.add(volleyRequest)
            } else {
                // Some matching interceptors have been found, calling all interceptors in a loop.
                var proceedWithRequest = true

                // Interceptors run in list order, and shouldIntercept is called a second time for
                // each one. The first interceptor that intercepts and returns proceed false ends
                // the loop, so later interceptors never see the request.
                for (interceptor in httpInterceptors) {
                    if (!interceptor.shouldIntercept(request)) {
                        // This interceptor doesn't intercept the request
                        proceedWithRequest = true
                    } else if (interceptor.intercept(request).proceed) {
                        // An interceptor wants to intercept, and also wants to proceed further
                        proceedWithRequest = true
                    } else {
                        // An interceptor wants to intercept, but doesn't want to proceed further
                        proceedWithRequest = false
                        break
                    }
                }

                if (proceedWithRequest) {
                    logger.debug(TAG, { "Interceptors allow the request: $request" })
                    // All interceptors want to proceed with request
                    logger.debug(TAG, { "Adding intercepted request to the queue: $request" })
                    queue.add(volleyRequest)
                } else {
                    // Short circuit by some interceptor, returning the response
                    logger.warn(TAG, { "An interceptor doesn't want to proceed with the request" })
                    // The failure is reported on the calling thread before execute returns, and
                    // the Volley request built above is never added to the queue.
                    listener.onFailure("One of the HttpInterceptors doesn't want to proceed, request is returned")
                }
            }
        }
    }

    /**
     * Returns a DataModel object of type defined in [deserializer] read from the cache, or null if there isn't data for the given key in the
     * cache, or if there is an error when reading/mapping the data
     *
     * @param key - cache key of the entity
     * @param deserializer - to deserialize object of T type
     * @return Data Model Response
     */
    override fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T? {
        try {
            // The entry's ttl is not checked here, so an expired entry still yields a value. Bytes
            // are decoded as UTF-8, matching encodeToByteArray in putDataModelInCache. Only SerializationException
            // is caught; any other exception reaches the caller.
            return queue.cache.get(key)?.data?.decodeToString()?.let { cachedJson ->
                Json.decodeFromString(deserializer, cachedJson)
            }
        } catch (e: SerializationException) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(TAG, throwable = e)
            return null
        }
    }

    /**
     * remove data from cache
     *
     * @param key - String key to identify the entity
     * @return true if found and removed the cache entry, false if no cache entry found for the key
     */
    override fun removeDataFromCache(key: String): Boolean {
        // The entry is fetched only to test whether it exists. It returns false and removes
        // nothing when the key is absent.
        return when (queue.cache.get(key)) {
            null -> {
                false
            }
            else -> {
                queue.cache.remove(key)
                true
            }
        }
    }

    /**
     * Check if a service is initialized or not.
     *
     * @return boolean
     */
    override fun isInitialized(): Boolean {
        return isVolleyNetworkServiceInitialized
    }

    @Throws(SerializationException::class)
    override fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, value: T, ttl: Long?) {
        // If serialization throws SerializationException, the cache is left unchanged and the exception reaches the
        // caller.
        val serializedData = Json.encodeToString(serializer, value)
        val cacheEntry = Cache.Entry()
        cacheEntry.data = serializedData.encodeToByteArray()
        cacheEntry.lastModified = clock.currentTimestamp.timestampInMillis
        // Volley's Cache.Entry treats ttl as the moment, in milliseconds, after which the entry
        // counts as expired, so the value is stored as given. A null ttl becomes Long.MAX_VALUE,
        // which never expires.
        cacheEntry.ttl = ttl ?: Long.MAX_VALUE
        queue.cache.put(key, cacheEntry)
    }

    companion object {
        /**
         * Tag used for the logs of this service.
         */
        private const val TAG = "VolleyNetworkServiceImpl"

        /**
         * SharedPreference file key for storing initialization state during shutdown.
         */
        private const val SHARED_PREF_ID = "init_for_shutdown_shared_preferences"

        /**
         * Identifier key to store initialization info in the SharedPreferences.
         */
        private const val INITIALIZATION_FOR_SHUTDOWN_KEY = "initialization_for_shutdown"

        /**
         * Tag for the initialization done during shutdown.
         */
        private const val INITIALIZATION_FOR_SHUTDOWN = "for_shutdown"
    }

}
