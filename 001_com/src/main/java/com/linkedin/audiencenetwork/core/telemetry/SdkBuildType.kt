package com.linkedin.audiencenetwork.core.telemetry

/**
 * An enum class to represent the SDK build type.
 */
internal enum class SdkBuildType {
    /**
     * Written by constant name in TelemetryEvent, so renaming one changes reported data.
     */
    DEVELOPMENT, PRODUCTION
}
