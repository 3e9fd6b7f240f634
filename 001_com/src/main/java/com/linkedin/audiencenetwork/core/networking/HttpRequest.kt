package com.linkedin.audiencenetwork.core.networking

/**
 * An HTTP request; interceptors may add [headers] before it is sent.
 */
public data class HttpRequest(
    val url: String,
    val method: String = "GET",
    val headers: MutableMap<String, String> = mutableMapOf(),
    val body: String? = null
)
