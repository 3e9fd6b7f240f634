/*
 * Adapts an HttpRequest to Volley. The method string is mapped to a Volley method code, and
 * headers and body are read from the HttpRequest when Volley sends. The reply is parsed with Gson
 * on Volley's worker thread, and the result goes to the HttpResponseListener. parseNetworkResponse
 * stores the status code that deliverResponse later passes on, which is why that field is
 * volatile. When the retry policy runs out, a telemetry warning is launched on the IO context.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * A Volley request made from an [HttpRequest]; its body is mapped with Gson to [responseClass].
 */
internal class VolleyHttpRequest<T>(
    private val libraryRequest: HttpRequest,
    private val responseListener: HttpResponseListener<T>,
    private val responseClass: Class<T>,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val logger: Logger,
    private val gson: Gson,
    private val ioCoroutineContext: CoroutineContext,
    private val telemetryService: TelemetryService
) : Request<T>(methodOf(libraryRequest.method), libraryRequest.url, null) {

    /**
     * Status code of the response being delivered; set on Volley's network thread.
     */
    @Volatile
    private var statusCode = HttpResponseListener.NO_STATUS_CODE

    /**
     * Wrapping DefaultRetryPolicy keeps its retry counting and backoff. Only the final
     * VolleyError, thrown once retries are used up, is caught, reported and rethrown, so Volley
     * still fails the request.
     */
    init {
        retryPolicy = object : DefaultRetryPolicy() {
            override fun retry(error: VolleyError) {
                try {
                    super.retry(error)
                } catch (e: VolleyError) {
                    reportRetryLimitReached(e)
                    // The rethrow matters: if retry returned normally, Volley would attempt the
                    // request again instead of giving up and calling deliverError.
                    throw e
                }
            }
        }
    }

    /**
     * Read when Volley sends the request, so headers added by interceptors are included.
     */
    override fun getHeaders(): Map<String, String> = libraryRequest.headers

    override fun getBody(): ByteArray? = libraryRequest.body?.toByteArray()

    override fun getBodyContentType(): String = "application/json; charset=utf-8"

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        // The code is stored before parsing so that deliverResponse, called later on the delivery
        // thread, reports this response's code, such as 200.
        statusCode = response.statusCode
        return try {
            Response.success(
                gson.fromJson(response.data.decodeToString(), responseClass),
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(TAG, { "Unable to map the response" }, e)
            // A body Gson cannot map becomes a ParseError, which Volley routes to deliverError
            // rather than deliverResponse.
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: T) {
        responseListener.onSuccess(response, statusCode)
    }

    override fun deliverError(error: VolleyError) {
        // Errors with no network response, such as timeouts or refused connections, report
        // NO_STATUS_CODE.
        val errorStatusCode = error.networkResponse?.statusCode ?: HttpResponseListener.NO_STATUS_CODE
        logger.warn(TAG, { "Request to ${libraryRequest.url} failed with status $errorStatusCode" }, error)
        responseListener.onFailure(error.message ?: error.toString(), errorStatusCode)
    }

    private fun reportRetryLimitReached(error: VolleyError) {
        // A fresh scope per report ties the launch to no lifecycle. reportEvent runs on
        // ioCoroutineContext without blocking Volley's retry thread.
        CoroutineScope(ioCoroutineContext).launch {
            telemetryService.reportEvent(
                TelemetryEvent(
                    type = TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED,
                    severity = TelemetryEventSeverity.WARNING,
                    timestampInMillis = System.currentTimeMillis(),
                    description = "${libraryRequest.method} ${libraryRequest.url}: $error"
                )
            )
        }
    }

    private companion object {
        const val TAG = "VolleyHttpRequest"

        /**
         * Matching ignores case, so "post" gives Method.POST. Any unknown string, such as
         * "OPTIONS", falls back to GET.
         */
        fun methodOf(method: String): Int = when (method.uppercase()) {
            "POST" -> Method.POST
            "PUT" -> Method.PUT
            "DELETE" -> Method.DELETE
            "HEAD" -> Method.HEAD
            "PATCH" -> Method.PATCH
            else -> Method.GET
        }
    }
}
