/*
 * Fills an HttpURLConnection from an HttpRequest and turns its reply into listener callbacks.
 * addFieldsInRequest must run before handleNetworkResponse, because reading responseCode sends the
 * request, and after that no headers or body can be set.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import java.net.HttpURLConnection

/**
 * Moves an [HttpRequest] into an HttpURLConnection and its response to a listener.
 */
internal object HttpURLConnectionHelper {
    private const val TAG = "HttpURLConnectionHelper"

    /**
     * Sets the method and headers of [request] on [connection], and writes its body if it has one.
     */
    fun addFieldsInRequest(connection: HttpURLConnection, request: HttpRequest) {
        connection.requestMethod = request.method
        request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        // doOutput has to be set before outputStream is opened. With no body, nothing is written,
        // so a GET never opens an output stream.
        request.body?.let { body ->
            connection.doOutput = true
            // This Content-Type is set only when a body exists, and it replaces any Content-Type
            // that request.headers set just above.
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
    }

    /**
     * A 2xx body mapped with [gson] to [responseClass] goes to onSuccess with the status code;
     * anything else goes to onFailure with it.
     */
    fun <T> handleNetworkResponse(
        connection: HttpURLConnection,
        responseClass: Class<T>,
        listener: HttpResponseListener<T>,
        gson: Gson,
        logger: Logger
    ) {
        val statusCode = connection.responseCode
        // Any status outside 200..299, such as 404 or 301, is a failure. The error text falls back
        // from the error stream to the response message, and then to a string like "HTTP 404".
        if (statusCode !in 200..299) {
            val error = connection.errorStream?.use { it.readBytes().decodeToString() }
            logger.warn(TAG, { "Request failed with status $statusCode: $error" })
            listener.onFailure(error ?: connection.responseMessage ?: "HTTP $statusCode", statusCode)
            return
        }
        val body = connection.inputStream.use { it.readBytes().decodeToString() }
        val response = try {
            gson.fromJson(body, responseClass)
        } catch (e: Exception) {
            logger.warn(TAG, { "Unable to map the response to $responseClass" }, e)
            listener.onFailure(e.message ?: "Unable to map the response", statusCode)
            return
        }
        listener.onSuccess(response, statusCode)
    }
}
