/*
 * Contract of the core service; CoreServiceProvider calls its initialize after those of the
 * network and authentication services, and fetchBidderToken suspends, so it runs inside a
 * coroutine.
 */
package com.linkedin.audiencenetwork.core

import android.net.ConnectivityManager.NetworkCallback

/**
 * The core service: network events, app callbacks and the bidder token.
 */
public interface CoreService : Service {
    /**
     * Runs [callback] when the app's UI is hidden.
     */
    public fun addAppComponentCallback(callback: () -> Unit)

    public fun addNetworkCallback(callback: NetworkCallback)

    public fun removeNetworkCallback(callback: NetworkCallback)

    /**
     * Returns the Base64 encoded bidder token.
     */
    public suspend fun fetchBidderToken(): String
}
