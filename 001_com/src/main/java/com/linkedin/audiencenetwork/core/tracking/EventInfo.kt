package com.linkedin.audiencenetwork.core.tracking

/**
 * Describes a tracking event.
 */
interface EventInfo
