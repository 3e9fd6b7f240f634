/*
 * Logs a recovered error at error level. In a development build only, it then rethrows the same
 * throwable, so the caller's fallback is skipped. In other builds it returns and the caller goes
 * on, as SharedPreferencesStorage does when it reads null.
 */
package com.linkedin.audiencenetwork.core.exceptionhandler

import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.SdkBuildType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventConstants

/**
 * Handles errors that the SDK recovers from.
 */
public class LiUncaughtExceptionHandler(private val logger: Logger) {
    /**
     * Logs [throwable] as a non-fatal error, and rethrows it in a development build.
     */
    public fun reportNonFatalAndThrowInDebug(
        tag: String,
        message: () -> String = { "Non-fatal error" },
        throwable: Throwable
    ) {
        logger.error(tag, message, throwable)
        if (TelemetryEventConstants.sdkBuildType == SdkBuildType.DEVELOPMENT) {
            throw throwable
        }
    }
}
