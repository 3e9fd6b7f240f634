package com.linkedin.audiencenetwork.core.telemetry

/**
 * An enum class to represent the different SDK variants.
 * - the first party variant - should only be used for first party apps
 * - THIRD_PARTY - should be used for all third party apps
 * - CUSTOM - should be used for integration variations that need to be tracked
 */
internal enum class SdkVariant {
    /**
     * Written by constant name in TelemetryEvent, so renaming one changes the reported variant.
     */
    LINKEDIN_FIRST_PARTY, THIRD_PARTY, CUSTOM
}
