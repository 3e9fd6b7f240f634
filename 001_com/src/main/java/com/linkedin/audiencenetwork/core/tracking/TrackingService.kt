/*
 * Module-internal contract for suspending delivery of a wrapped tracking event of any event type.
 */
package com.linkedin.audiencenetwork.core.tracking

internal interface TrackingService {

  suspend fun <Event : TrackingEvent> send(event: TrackingEventWrapper<Event>)

}
