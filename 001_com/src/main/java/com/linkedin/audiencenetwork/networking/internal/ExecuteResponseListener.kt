/*
 * Wraps a caller's listener so interceptors see every result first. Each callback builds an
 * HttpResponse and passes it to every interceptor whose shouldIntercept accepts the request. Only
 * after that is the result forwarded to the wrapped listener.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener

/**
 * Hands each response of [request], success or failure, to every interceptor that intercepts the
 * request, then to the caller's [listener].
 */
internal class ExecuteResponseListener<T>(
    private val httpInterceptors: List<HttpInterceptor>,
    private val request: HttpRequest,
    private val listener: HttpResponseListener<T>
) : HttpResponseListener<T> {

    override fun onSuccess(response: T, statusCode: Int) {
        intercept(HttpResponse(statusCode, response))
        listener.onSuccess(response, statusCode)
    }

    override fun onFailure(error: String, statusCode: Int) {
        // A failure carries no body, so interceptors get only the status code, such as 401, with a
        // null response.
        intercept(HttpResponse<T>(statusCode, null))
        listener.onFailure(error, statusCode)
    }

    private fun intercept(response: HttpResponse<T>) {
        httpInterceptors.filter { it.shouldIntercept(request) }.forEach { it.intercept(response) }
    }
}
