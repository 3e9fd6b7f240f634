package com.linkedin.audiencenetwork.core.networking

/**
 * Whether a request may [proceed], and why not.
 */
public data class HttpInterceptResult(val proceed: Boolean, val errorMessage: String?)
