/*
 * Both values are fixed at compile time and never change while the SDK runs.
 */
package com.linkedin.audiencenetwork.core.telemetry

/**
 * The build type and variant of this SDK, reported with each [TelemetryEvent].
 */
internal object TelemetryEventConstants {
    val sdkBuildType: SdkBuildType = SdkBuildType.PRODUCTION
    val sdkVariant: SdkVariant = SdkVariant.THIRD_PARTY
}
