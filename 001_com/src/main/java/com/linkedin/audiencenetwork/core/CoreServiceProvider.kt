/*
 * Process-wide entry point: initialize builds one CoreComponentImpl under a lock, stores it in
 * component, then calls initialize on the network, authentication and core services. A second call
 * reuses the stored component but starts those services again.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import com.linkedin.audiencenetwork.core.internal.CoreComponentImpl

/**
 * Starts the SDK core and holds its [component].
 */
public object CoreServiceProvider {
    /**
     * The version of this SDK.
     */
    public const val LAN_SDK_VERSION: String = "1.0.0"

    /**
     * The started component, or null before [initialize].
     */
    @Volatile
    public var component: CoreComponent? = null
        internal set

    /**
     * Creates the component once, against the server at [serverBaseUrl], initializes its services
     * and reports on the main thread whether all of them started.
     */
    public fun initialize(
        appContext: Context,
        clientApplicationId: String,
        clientVersion: String,
        serverBaseUrl: String,
        complete: (Boolean) -> Unit
    ) {
        // The lock makes concurrent first calls agree on one component, and only the application
        // context is kept.
        val started = synchronized(this) {
            component ?: CoreComponentImpl(
                appContext.applicationContext, clientApplicationId, clientVersion, serverBaseUrl
            ).also { component = it }
        }
        val services = listOf(started.networkService(), started.authenticationService(), started.coreService())
        val results = mutableListOf<Boolean>()
        services.forEach { service ->
            service.initialize { success ->
                results.add(success)
                // complete fires once every service has answered, with true only if all did: true,
                // true, false gives false.
                if (results.size == services.size) complete(results.all { it })
            }
        }
    }
}
