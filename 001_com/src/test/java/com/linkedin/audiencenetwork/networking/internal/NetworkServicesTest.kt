/*
 * Runs the same request checks against the Volley and HttpURLConnection network services using the
 * local server: a successful token request, a 401 from telemetry without authorization, and a
 * request refused by its interceptor. The Volley service's telemetry goes to an in-memory list, so
 * the retry-limit warning can be asserted. Each test ends by initializing and then shutting the
 * service down. run turns the callback API into a blocking call by polling the main looper.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.linkedin.audiencenetwork.StubServer
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.LoggerImpl
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.waitUntil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class NetworkServicesTest {
    private val logger = LoggerImpl()
    private val handler = LiUncaughtExceptionHandler(logger)
    private val reported = CopyOnWriteArrayList<TelemetryEvent>()
    /**
     * inject runs inside apply, so the service is wired up before any test reads the property.
     */
    private val volley = VolleyNetworkServiceImpl(
        RuntimeEnvironment.getApplication(), Gson(), Dispatchers.Default, Dispatchers.IO, Dispatchers.Main
    ).apply {
        inject(handler, logger, object : TelemetryService {
            override suspend fun reportEvent(event: TelemetryEvent, forcePublish: Boolean) {
                reported.add(event)
            }
        }, Mutex(), Clock())
    }
    private val httpURLConnection = HttpURLConnectionServiceImpl(Gson(), Dispatchers.Main, Dispatchers.IO).apply {
        inject(handler, logger, Mutex())
    }

    /** Records what it sees, and refuses requests when [proceed] is false. */
    private class RecordingInterceptor(private val proceed: Boolean) : HttpInterceptor {
        /**
         * Written from the service's callback thread and read by the test, hence a thread-safe
         * list.
         */
        val responses = CopyOnWriteArrayList<Int>()
        override fun shouldIntercept(httpRequest: HttpRequest) = true
        /**
         * With proceed false, the service is expected to report a failure without sending, so no
         * response reaches the interceptor.
         */
        override fun intercept(httpRequest: HttpRequest) = HttpInterceptResult(proceed, null)
        override fun <T> intercept(httpResponse: HttpResponse<T>) {
            responses.add(httpResponse.statusCode)
        }
    }

    /** Runs [request] and waits for its result: the body or error, and the status code. */
    private fun NetworkService.run(request: HttpRequest, interceptor: HttpInterceptor): Pair<Any?, Int> {
        // Stays null until a callback fires. The body or error string is then paired with the
        // status, such as 401.
        var result: Pair<Any?, Int>? = null
        execute(request, object : HttpResponseListener<JsonObject> {
            override fun onSuccess(response: JsonObject, statusCode: Int) { result = response to statusCode }
            override fun onFailure(error: String, statusCode: Int) { result = error to statusCode }
        }, JsonObject::class.java, interceptor)
        waitUntil { result != null }
        return result!!
    }

    private fun startStop(service: NetworkService) {
        var initialized = false
        service.initialize { initialized = it }
        // Both the callback and isInitialized must agree before shutdown is attempted.
        waitUntil { initialized && service.isInitialized() }
        service.shutdown()
        waitUntil { !service.isInitialized() }
    }

    private fun checkRequests(service: NetworkService) {
        val interceptor = RecordingInterceptor(proceed = true)
        // The POST goes to the token endpoint with an empty JSON body and must come back 200 with
        // a non-empty token.
        val (token, okStatus) = service.run(HttpRequest("${StubServer.baseUrl}/auth/token", "POST", body = "{}"), interceptor)
        assertEquals(200, okStatus)
        assertTrue((token as JsonObject).get("token").asString.isNotEmpty())

        // The telemetry endpoint answers 401 without a bearer token, reported through onFailure.
        val (_, unauthorizedStatus) = service.run(HttpRequest("${StubServer.baseUrl}/telemetry", "POST", body = "[]"), interceptor)
        assertEquals(401, unauthorizedStatus)

        val refusing = RecordingInterceptor(proceed = false)
        val (error, _) = service.run(HttpRequest("${StubServer.baseUrl}/auth/token", "POST"), refusing)
        assertTrue((error as String).contains("doesn't want to proceed"))
        assertTrue(refusing.responses.isEmpty())
        // Only Volley is expected to pass responses to the interceptor, which then saw 200 and
        // then 401, in that order.
        if (service === volley) assertEquals(listOf(200, 401), interceptor.responses)
    }

    @Test
    fun volleyRunsRequestsThroughInterceptors() {
        checkRequests(volley)
        // Volley gives up on the 401 after its retries, and that is reported.
        waitUntil { reported.any { it.type == TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED } }
        startStop(volley)
    }

    @Test
    fun volleyCachesDataModels() {
        val token = AccessToken("t", 60, 1)
        // The token is put, read back, then removed twice. The second removal returns false, and
        // the read after it returns null.
        volley.putDataModelInCache("key", AccessToken.serializer(), token, null)
        assertEquals(token, volley.getCachedDataModel("key", AccessToken.serializer()))
        assertTrue(volley.removeDataFromCache("key"))
        assertEquals(false, volley.removeDataFromCache("key"))
        assertNull(volley.getCachedDataModel("key", AccessToken.serializer()))
    }

    @Test
    fun httpURLConnectionRunsRequestsThroughInterceptors() {
        checkRequests(httpURLConnection)
        // A refused connection reaches the listener too.
        val closedPort = ServerSocket(0).use { it.localPort }
        val request = HttpRequest("http://127.0.0.1:$closedPort/auth/token", "POST", body = "{}")
        // With no connection there is no status code, so NO_STATUS_CODE is expected.
        assertEquals(HttpResponseListener.NO_STATUS_CODE, httpURLConnection.run(request, RecordingInterceptor(true)).second)
        startStop(httpURLConnection)
    }
}
