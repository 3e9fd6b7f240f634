/*
 * Pairs a tracking event with its EventInfo and a serializer typed to that event; only this module
 * can construct one.
 */
package com.linkedin.audiencenetwork.core.tracking

import kotlinx.serialization.SerializationStrategy

data class TrackingEventWrapper<Event : TrackingEvent> internal constructor(
    val eventBody: Event,
    val eventInfo: EventInfo,
    val eventBodySerializer: SerializationStrategy<Event>
)
