/*
 * Clock reads the system time each time currentTimestamp is accessed, and is open so another clock
 * can replace it.
 */
package com.linkedin.audiencenetwork.core

/**
 * A point in time in epoch milliseconds.
 */
public data class Timestamp(val timestampInMillis: Long)

/**
 * Source of the current time.
 */
public open class Clock {
    public open val currentTimestamp: Timestamp
        get() = Timestamp(System.currentTimeMillis())
}
