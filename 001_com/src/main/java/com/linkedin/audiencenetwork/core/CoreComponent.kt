/*
 * Declares the accessors through which the SDK's services are reached once CoreServiceProvider has
 * built the component. CoreComponentImpl answers each with one instance created in its
 * constructor, so repeated calls return the same object. BidderTokenProvider reaches the data
 * provider through the component that CoreServiceProvider holds.
 */
package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

/**
 * The SDK core's component: it hands out the services that [CoreServiceProvider] started.
 */
public abstract class CoreComponent {
    public abstract fun coreService(): CoreService

    public abstract fun keyValueStore(): KeyValueStore

    public abstract fun networkService(): NetworkService

    public abstract fun authenticationService(): AuthenticationService

    public abstract fun lanSdkDataProvider(): LanSdkDataProvider

    /**
     * Internal, as the events it takes are; so this is an abstract class.
     */
    internal abstract fun telemetryService(): TelemetryService
}
