/*
 * Reads one boolean flag from a private SharedPreferences file; when the file or the key is absent
 * the answer is false. The first read of a SharedPreferences file loads it from disk.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context

/**
 * Helpers shared by the services.
 */
internal object ServiceUtils {
    private const val SHARED_PREF_ID = "init_for_shutdown_shared_preferences"
    private const val INITIALIZATION_FOR_SHUTDOWN_KEY = "initialization_for_shutdown"

    /**
     * Whether the services are being initialized only to be shut down.
     */
    fun isInitializedForShutdown(context: Context): Boolean =
        context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE)
            .getBoolean(INITIALIZATION_FOR_SHUTDOWN_KEY, false)
}
