package com.linkedin.audiencenetwork.core.tracking

/**
 * The body of a tracking event.
 */
interface TrackingEvent
