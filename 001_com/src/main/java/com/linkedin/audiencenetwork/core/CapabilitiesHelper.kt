package com.linkedin.audiencenetwork.core

import android.content.Context
import android.content.pm.PackageManager

/**
 * Tells what the app is allowed to do.
 */
public class CapabilitiesHelper(private val appContext: Context) {
    /**
     * Returns `true` when the app has been granted [permission].
     */
    public fun isPermissionGranted(permission: String): Boolean? =
        appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
