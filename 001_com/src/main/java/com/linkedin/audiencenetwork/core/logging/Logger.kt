/*
 * Contract for logging with lazily built messages; LoggerImpl evaluates the lambda on every call,
 * and warn and error take an optional throwable.
 */
package com.linkedin.audiencenetwork.core.logging

/**
 * Logs messages of the SDK; a message is built only when it is logged.
 */
public interface Logger {
    public fun debug(tag: String, message: () -> String)

    public fun warn(tag: String, message: () -> String, throwable: Throwable? = null)

    public fun error(tag: String, message: () -> String, throwable: Throwable? = null)
}
