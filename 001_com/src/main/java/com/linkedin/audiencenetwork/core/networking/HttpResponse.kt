package com.linkedin.audiencenetwork.core.networking

/**
 * An HTTP response as interceptors see it; [body] is null for a failure.
 */
public data class HttpResponse<T>(val statusCode: Int, val body: T?)
