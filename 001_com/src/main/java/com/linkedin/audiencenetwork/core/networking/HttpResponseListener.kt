/*
 * Result callbacks for NetworkService; the default NO_STATUS_CODE, -1, is what callers log or
 * report when no response arrived.
 */
package com.linkedin.audiencenetwork.core.networking

/**
 * Receives the result of a request.
 */
public interface HttpResponseListener<T> {
    public fun onSuccess(response: T, statusCode: Int)

    /**
     * [statusCode] is [NO_STATUS_CODE] when no response was received.
     */
    public fun onFailure(error: String, statusCode: Int = NO_STATUS_CODE)

    public companion object {
        public const val NO_STATUS_CODE: Int = -1
    }
}
