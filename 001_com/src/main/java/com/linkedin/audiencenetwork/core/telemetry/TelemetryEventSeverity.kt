package com.linkedin.audiencenetwork.core.telemetry

/**
 * An enum class to represent the severity of the event.
 */
internal enum class TelemetryEventSeverity {
    /**
     * Serialized by constant name, so renaming a constant changes the reported severity.
     */
    INFO,
    WARNING,
    CRITICAL,
}
