package com.linkedin.audiencenetwork.core.telemetry

/**
 * Publishes telemetry events to the server.
 */
internal interface TelemetryService {
    /**
     * Queues [event]; the queue is published when [forcePublish] is `true` or it is full.
     */
    suspend fun reportEvent(event: TelemetryEvent, forcePublish: Boolean = false)
}
