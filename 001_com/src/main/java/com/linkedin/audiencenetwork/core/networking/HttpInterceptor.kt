/*
 * A result with proceed false keeps the request from being sent; TelemetryServiceImpl passes its
 * AuthHttpInterceptor here.
 */
package com.linkedin.audiencenetwork.core.networking

/**
 * Looks at requests before they are sent and at their responses.
 */
public interface HttpInterceptor {
    public fun shouldIntercept(httpRequest: HttpRequest): Boolean

    public fun intercept(httpRequest: HttpRequest): HttpInterceptResult

    public fun <T> intercept(httpResponse: HttpResponse<T>)
}
