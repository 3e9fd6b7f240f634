/*
 * Tracks the core service's initialized state, relays one system network callback to many caller
 * callbacks, keeps app component callbacks and fetches a bidder token. `initialize` and `shutdown`
 * each launch a coroutine on the default context. They hold the same mutex, so their bodies never
 * interleave. The shared system callback is created and registered either by `initialize` or by
 * the first `addNetworkCallback`. It is unregistered when `removeNetworkCallback` empties the user
 * set, or by `shutdown`. Each event the system callback receives is forwarded to every entry of
 * `networkCallbackUsers` while that set's lock is held.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission
import androidx.annotation.VisibleForTesting
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.internal.data.BidderTokenProvider
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Collections
import java.util.LinkedHashSet
import kotlin.coroutines.CoroutineContext

/**
 * Core Service implementation that initializes with the application context.
 */
@Suppress("LongParameterList")
internal class CoreServiceImpl(
    private val appContext: Context,
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
    private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    private val connectivityManager: ConnectivityManager,
    private val capabilitiesHelper: CapabilitiesHelper
) : CoreService {

    /**
     * Keeps the exact wrapper instances passed to `registerComponentCallbacks`, so `shutdown` can
     * unregister those same objects before clearing the list.
     */
    private val appComponentCallbacks: MutableList<AppComponentCallback> = mutableListOf()
    @VisibleForTesting
    @Volatile
    internal var isCoreServiceInitialized: Boolean = false
    /**
     * Null means the next `registerNetworkCallback` call builds a new callback;
     * `unregisterNetworkCallback` sets it back to null.
     */
    private var networkCallback: NetworkCallback? = null
    /**
     * Callers that receive forwarded events. The `LinkedHashSet` ignores duplicates and keeps the
     * order in which callers were added. Iterating a synchronized set needs its monitor, which is
     * why each forwarding method wraps `forEach` in `synchronized(networkCallbackUsers)`.
     */
    private val networkCallbackUsers: MutableSet<NetworkCallback> =
        Collections.synchronizedSet(LinkedHashSet())

    @RequiresPermission(
        value = "android.permission.ACCESS_NETWORK_STATE",
    )
    @Synchronized
    private fun registerNetworkCallback() {
        logger.debug(CONSUMER_NAME) { "registerNetworkCallback()" }
        // initialize and the first added user both come here; only one system callback is kept.
        if (networkCallback != null) return

        // Any answer other than `true` returns early with `networkCallback` still null, so a later
        // call can try to register again.
        if (capabilitiesHelper.isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE) != true) {
            logger.debug(CONSUMER_NAME) { "registerNetworkCallback(): ACCESS_NETWORK_STATE permission not granted" }
            return
        }

        // Every override calls `super` and logs. It then forwards to each user while holding the
        // set's lock, so an add, remove or clear on another thread waits until delivery ends.
        networkCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                logger.debug(CONSUMER_NAME) { "onAvailable($network)" }
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { it.onAvailable(network) }
                }
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                super.onBlockedStatusChanged(network, blocked)
                logger.debug(CONSUMER_NAME) { "onBlockedStatusChanged($network, $blocked)" }
                // Users get this event only on API 29 and above; on older versions it is logged
                // and dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    synchronized(networkCallbackUsers) {
                        networkCallbackUsers.forEach { it.onBlockedStatusChanged(network, blocked) }
                    }
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                logger.debug(CONSUMER_NAME) { "onCapabilitiesChanged($network, $networkCapabilities)" }
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach {
                        it.onCapabilitiesChanged(network, networkCapabilities)
                    }
                }
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties)
                logger.debug(CONSUMER_NAME) { "onLinkPropertiesChanged($network, $linkProperties)" }
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach {
                        it.onLinkPropertiesChanged(network, linkProperties)
                    }
                }
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
                logger.debug(CONSUMER_NAME) { "onLosing($network, $maxMsToLive)" }
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { it.onLosing(network, maxMsToLive) }
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                logger.debug(CONSUMER_NAME) { "onLost($network)" }
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { it.onLost(network) }
                }
            }

            override fun onUnavailable() {
                super.onUnavailable()
                logger.debug(CONSUMER_NAME) { "onUnavailable()" }
                // Users get this event only on API 26 and above; on older versions it is logged
                // and dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    synchronized(networkCallbackUsers) {
                        networkCallbackUsers.forEach { it.onUnavailable() }
                    }
                }
            }
        }

        // On API 24 and above the default-network registration is tried first. If it returns
        // false, or the API is below 24, a Wi-Fi-only request is registered instead. For example,
        // API 23 always uses the Wi-Fi request, and API 30 falls back to it only when
        // `registerDefaultNetworkCallback` throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
            !registerNetworkCallbackForApi24Plus()
        ) {
            registerNetworkCallbackForApi21Plus()
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    @RequiresPermission(
        value = "android.permission.ACCESS_NETWORK_STATE",
    )
    private fun registerNetworkCallbackForApi24Plus(): Boolean {
        // Returns `true` only when a callback exists and registration did not throw. A
        // `SecurityException` is logged apart from other exceptions, and every failure returns
        // `false`, which triggers the fallback.
        return try {
            networkCallback?.let {
                connectivityManager.registerDefaultNetworkCallback(it)
                true
            } ?: false
        } catch (e: SecurityException) {
            logger.warn(
                CONSUMER_NAME,
                { "registerDefaultNetworkCallback() failed with a SecurityException" },
                e
            )
            false
        } catch (e: Exception) {
            logger.warn(CONSUMER_NAME, { "registerDefaultNetworkCallback() failed" }, e)
            false
        }
    }

    @RequiresPermission(
        value = "android.permission.ACCESS_NETWORK_STATE",
    )
    private fun registerNetworkCallbackForApi21Plus() {
        try {
            networkCallback?.let {
                // Follows networks that have Wi-Fi transport rather than the system default
                // network. Any exception is logged and swallowed.
                connectivityManager.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build(),
                    it
                )
            }
        } catch (e: Exception) {
            logger.warn(CONSUMER_NAME, { "registerNetworkCallback() failed" }, e)
        }
    }

    @Synchronized
    private fun unregisterNetworkCallback() {
        // `networkCallback` is reset to null even if unregistering throws, so a later registration
        // starts with a fresh callback object.
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                logger.warn(CONSUMER_NAME, { "unregisterNetworkCallback() failed" }, e)
            }
            networkCallback = null
        }
    }

    override fun addAppComponentCallback(callback: () -> Unit) {
        // Every added callback is held here; shutdown unregisters each one.
        AppComponentCallback(callback, logger, defaultCoroutineContext).let {
            appComponentCallbacks.add(it)
            appContext.applicationContext.registerComponentCallbacks(
                it
            )
        }
    }

    @RequiresPermission(
        value = "android.permission.ACCESS_NETWORK_STATE",
    )
    override fun addNetworkCallback(callback: NetworkCallback) {
        logger.debug(CONSUMER_NAME) { "addNetworkCallback($callback)" }
        // Only the first user triggers system registration. Adding a callback already in the set
        // leaves the size unchanged, and adding and counting in one step leaves one first user.
        val isFirstUser = synchronized(networkCallbackUsers) {
            networkCallbackUsers.add(callback)
            networkCallbackUsers.size == 1
        }
        // System registration runs after the set's lock is released. The null check inside
        // `registerNetworkCallback` keeps at most one system callback even if `initialize`
        // registered it already.
        if (isFirstUser) {
            registerNetworkCallback()
        }
    }

    override suspend fun fetchBidderToken(): String {
        // A new `BidderTokenProvider` is built on the IO context for each call. After a token is
        // returned, an INFO telemetry event is reported with `forcePublish` set. The event is
        // skipped when the component or its telemetry service is null.
        return withContext(ioCoroutineContext) {
            BidderTokenProvider(
                logger,
                appContext,
                ioCoroutineContext
            ).fetchBase64EncodedBidderToken()
                .also {
                    CoreServiceProvider.component?.telemetryService()?.reportEvent(
                        TelemetryEvent(
                            type = TelemetryEventType.BIDDER_TOKEN_GENERATION_COMPLETE,
                            severity = TelemetryEventSeverity.INFO,
                            timestampInMillis = System.currentTimeMillis(),
                            description = "Successfully generated Base64 encoded bidder token: $it"
                        ),
                        forcePublish = true
                    )
                }
        }
    }

    /**
     * The permission lint is suppressed here because `registerNetworkCallback` checks
     * `ACCESS_NETWORK_STATE` at runtime before registering.
     */
    @SuppressLint("MissingPermission")
    override fun initialize(complete: (Boolean) -> Unit) {
        logger.debug(CONSUMER_NAME) { "initialize()" }

        // Returns at once; the work and the `complete` call happen later on the launched
        // coroutine.
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug(CONSUMER_NAME) { "initialize(): waiting for lock" }
            mutex.withLock {
                if (isCoreServiceInitialized) {
                    logger.debug(CONSUMER_NAME) { "initialize(): already initialized" }
                } else {
                    var initializeScenario = ""
                    // Where `ServiceUtils.isInitializedForShutdown(appContext)` is true, no
                    // network callback is registered, but the service is still marked initialized.
                    if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        initializeScenario = "for_shutdown"
                    } else {
                        registerNetworkCallback()
                    }
                    isCoreServiceInitialized = true
                    logger.debug(
                        CONSUMER_NAME,
                        { "initialize($initializeScenario) success? $isCoreServiceInitialized" }
                    )
                }

                // `complete` runs on the main context for both a first and a repeated call, before
                // the mutex is released.
                withContext(mainCoroutineContext) {
                    complete(isCoreServiceInitialized)
                }
            }
        }
    }

    override fun isInitialized(): Boolean {
        // Can return `false` while a launched `initialize` is still waiting for the mutex.
        return isCoreServiceInitialized
    }

    override fun removeNetworkCallback(callback: NetworkCallback) {
        logger.debug(CONSUMER_NAME) { "removeNetworkCallback($callback)" }
        // Once the last user is removed, the system callback is unregistered. Removing a callback
        // that was never added leaves the set as it was, and an empty set still reaches
        // `unregisterNetworkCallback`, which does nothing when no callback is held.
        networkCallbackUsers.remove(callback)
        if (networkCallbackUsers.isEmpty()) {
            unregisterNetworkCallback()
        }
    }

    override fun shutdown() {
        // Runs asynchronously under the same mutex as `initialize`. It clears the flag, the users,
        // the system callback and the component callbacks in that order. Because the flag ends up
        // `false`, a later `initialize` sets everything up again.
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug(CONSUMER_NAME) { "shutdown()" }
            mutex.withLock {
                isCoreServiceInitialized = false
                networkCallbackUsers.clear()
                unregisterNetworkCallback()
                appComponentCallbacks.forEach {
                    appContext.applicationContext.unregisterComponentCallbacks(it)
                }
                appComponentCallbacks.clear()
            }
        }
    }

    private companion object {
        /**
         * Tag passed with every log message from this class.
         */
        const val CONSUMER_NAME = "CoreServiceImpl"
    }
}
