/*
 * Keeps the SDK access token in a volatile field and mirrors it in the key-value store. initialize
 * restores a cached token, fetchAccessToken posts this client's JSON to the token URL and saves
 * the result, and revokeAccessToken clears both copies.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.google.gson.JsonObject
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import dagger.Lazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Fetches the access token from [tokenUrl], keeps it and caches it in the [keyValueStore].
 */
internal class AuthenticationServiceImpl(
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    private val clock: Clock,
    private val keyValueStore: KeyValueStore,
    private val networkService: NetworkService,
    private val lanSdkDataProvider: Lazy<LanSdkDataProvider>,
    private val tokenUrl: String,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    private val mainCoroutineContext: CoroutineContext
) : AuthenticationService {

    private val clientSessionUUID = UUID.randomUUID().toString()
    private val accessTokenBuilder = AccessTokenBuilder(logger, clock)

    @Volatile
    private var accessToken: AccessToken? = null

    @Volatile
    private var isAuthenticationServiceInitialized = false

    override fun getClientSessionUUID(): String = clientSessionUUID

    /**
     * Expiry is checked against the injected clock on each call. An expired token stays in the
     * field and reads as null until a fetch replaces it.
     */
    override fun getAccessToken(): AccessToken? =
        accessToken?.takeUnless { it.hasExpired(clock.currentTimestamp.timestampInMillis) }

    override suspend fun fetchAccessToken(): AccessToken {
        // The body is read through the Lazy only here, after the component is fully built.
        val request = HttpRequest(
            url = tokenUrl,
            method = "POST",
            body = lanSdkDataProvider.get().lanSdkClientInJSONFormat
        )
        // Suspends until the listener fires; if the caller is cancelled first, a later resume is
        // dropped and no token is stored.
        val token = suspendCancellableCoroutine { continuation ->
            networkService.execute(request, object : HttpResponseListener<JsonObject> {
                override fun onSuccess(response: JsonObject, statusCode: Int) {
                    // The Gson object is parsed again from its text into an org.json object for
                    // the builder, and a null result becomes an IOException.
                    val token = accessTokenBuilder.build(JSONObject(response.toString())) as AccessToken?
                    if (token != null) {
                        continuation.resume(token)
                    } else {
                        continuation.resumeWithException(IOException("No access token in the response"))
                    }
                }

                override fun onFailure(error: String, statusCode: Int) {
                    // The status appears in the message, for example (-1) when no response
                    // arrived.
                    continuation.resumeWithException(IOException("Access token fetch failed ($statusCode): $error"))
                }
            }, JsonObject::class.java, emptyList<HttpInterceptor>())
        }
        accessToken = token
        // The token is already in memory, so a failed cache write only warns and the fetch still
        // succeeds.
        if (!keyValueStore.put(AccessToken.ACCESS_TOKEN_CACHE_KEY, token)) {
            logger.warn(TAG, { "Unable to cache the access token" })
        }
        return token
    }

    override fun revokeAccessToken(): Boolean {
        accessToken = null
        // Memory is cleared at once, while the cache entry is removed later on the IO context; the
        // method reports true before that removal finishes.
        CoroutineScope(ioCoroutineContext).launch {
            keyValueStore.remove(AccessToken.ACCESS_TOKEN_CACHE_KEY)
        }
        return true
    }

    /**
     * Reads a cached access token back.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            // A token already in memory, such as one fetched before this ran, wins over the cache.
            // An expired cached token still loads, and getAccessToken hides it.
            accessToken = accessToken
                ?: keyValueStore.getDataModel(AccessToken.ACCESS_TOKEN_CACHE_KEY, AccessToken::class)
            isAuthenticationServiceInitialized = true
            withContext(mainCoroutineContext) { complete(true) }
        }
    }

    override fun isInitialized(): Boolean = isAuthenticationServiceInitialized

    override fun shutdown() {
        isAuthenticationServiceInitialized = false
    }

    private companion object {
        const val TAG = "AuthenticationServiceImpl"
    }
}
