/*
 * Lifecycle contract: CoreServiceProvider calls initialize on each service and waits for every
 * complete before it reports.
 */
package com.linkedin.audiencenetwork.core

/**
 * A service of the SDK that is started with [initialize] and stopped with [shutdown].
 */
public interface Service {
    /**
     * Starts the service and reports whether it is initialized through [complete].
     */
    public fun initialize(complete: (Boolean) -> Unit)

    public fun isInitialized(): Boolean

    public fun shutdown()
}
