/*
 * Hand-wired object graph for the SDK core: each property is built once, in declaration order, and
 * the accessors return those instances. A dependency declared further down, such as the data
 * provider that authentication needs, is passed as a lambda, so it is read only when first used.
 * The network service gets its remaining collaborators in the init block, after the telemetry
 * service that depends on it exists.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreComponent
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryServiceImpl
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkServiceImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex

/**
 * Creates each class of the SDK core once and joins them, as a generated component would.
 */
internal class CoreComponentImpl(
    appContext: Context,
    clientAppId: String,
    clientVersion: String,
    serverBaseUrl: String,
    clock: Clock = Clock()
) : CoreComponent() {
    private val logger: Logger = LoggerImpl()
    private val liUncaughtExceptionHandler = LiUncaughtExceptionHandler(logger)
    private val gson = Gson()
    private val defaultCoroutineContext = Dispatchers.Default
    private val ioCoroutineContext = Dispatchers.IO
    private val mainCoroutineContext = Dispatchers.Main

    /**
     * Each Mutex() call makes a separate lock, so the store, the core service and the network
     * service never share one.
     */
    private val keyValueStore = KeyValueStoreImpl(
        appContext, CORE_MODULE, logger, ioCoroutineContext, liUncaughtExceptionHandler, Mutex(), gson
    )
    private val networkService = VolleyNetworkServiceImpl(
        appContext, gson, defaultCoroutineContext, ioCoroutineContext, mainCoroutineContext
    )
    /**
     * The lambda stands in for a dagger Lazy and is read only when called; lanSdkDataProvider is
     * declared below, so reading it directly here would see null. The token URL is the base URL
     * and TOKEN_PATH joined as they are.
     */
    private val authenticationService: AuthenticationService = AuthenticationServiceImpl(
        logger, clock, keyValueStore, networkService, { lanSdkDataProvider },
        "$serverBaseUrl$TOKEN_PATH", ioCoroutineContext, mainCoroutineContext
    )
    private val lanSdkDataProvider: LanSdkDataProvider = LanSdkDataProviderImpl(
        clientAppId, clientVersion, CoreServiceProvider.LAN_SDK_VERSION, authenticationService
    )
    /**
     * Also deferred through a lambda, so the interceptor reaches the authentication service only
     * when a request is intercepted.
     */
    private val authHttpInterceptor = AuthHttpInterceptor(logger, { authenticationService }, ioCoroutineContext)
    private val telemetryService =
        TelemetryServiceImpl(networkService, authHttpInterceptor, "$serverBaseUrl$TELEMETRY_PATH", logger)
    /**
     * Throws NullPointerException if the system has no ConnectivityManager.
     */
    private val coreService = CoreServiceImpl(
        appContext, logger, defaultCoroutineContext, ioCoroutineContext, mainCoroutineContext, Mutex(),
        appContext.getSystemService(ConnectivityManager::class.java)!!, CapabilitiesHelper(appContext)
    )

    /**
     * Runs after every property above, since Kotlin runs initializers and init blocks in textual
     * order; this closes the loop between the network and telemetry services.
     */
    init {
        networkService.inject(liUncaughtExceptionHandler, logger, telemetryService, Mutex(), clock)
    }

    override fun coreService(): CoreService = coreService

    override fun keyValueStore(): KeyValueStore = keyValueStore

    override fun networkService(): NetworkService = networkService

    override fun authenticationService(): AuthenticationService = authenticationService

    override fun lanSdkDataProvider(): LanSdkDataProvider = lanSdkDataProvider

    override fun telemetryService(): TelemetryService = telemetryService

    private companion object {
        const val CORE_MODULE = "core"
        const val TOKEN_PATH = "/auth/token"
        const val TELEMETRY_PATH = "/telemetry"
    }
}
