/*
 * Kotlinx-serializable header holding a page key, which falls back to "UNKNOWN" when omitted.
 */
package com.linkedin.audiencenetwork.core.tracking

import kotlinx.serialization.Serializable

@Serializable
data class RequestHeader(
    val pageKey: String = "UNKNOWN"
)
