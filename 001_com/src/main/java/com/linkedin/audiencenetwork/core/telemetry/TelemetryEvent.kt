package com.linkedin.audiencenetwork.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Telemetry data.
 *
 * @property type Telemetry event type.
 * @property severity Telemetry event severity level.
 * @property timestampInMillis Timestamp (ms) when the event occurred.
 * @property description Additional information about the event.
 * @property buildType Type of the SDK build.
 * @property variant Type of the SDK variant.
 */
@Serializable
internal data class TelemetryEvent(
    val type: TelemetryEventType,
    val severity: TelemetryEventSeverity,
    @SerialName("timestamp") val timestampInMillis: Long,
    val description: String? = null,
    val buildType: SdkBuildType? = TelemetryEventConstants.sdkBuildType,
    val variant: SdkVariant? = TelemetryEventConstants.sdkVariant
)
