/*
 * Sends SDK log calls to android.util.Log at the matching level. Each message lambda is evaluated
 * on every call, whatever level Log filters out, and the throwable is passed on as given, null
 * included.
 */
package com.linkedin.audiencenetwork.core.internal

import android.util.Log
import com.linkedin.audiencenetwork.core.logging.Logger

/**
 * A [Logger] that writes to android.util.Log.
 */
internal class LoggerImpl : Logger {
    override fun debug(tag: String, message: () -> String) {
        Log.d(tag, message())
    }

    override fun warn(tag: String, message: () -> String, throwable: Throwable?) {
        Log.w(tag, message(), throwable)
    }

    override fun error(tag: String, message: () -> String, throwable: Throwable?) {
        Log.e(tag, message(), throwable)
    }
}
