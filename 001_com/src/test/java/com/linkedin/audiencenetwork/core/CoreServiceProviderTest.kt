/*
 * Exercises the core component against the local server. start initializes CoreServiceProvider and
 * waits on the looper for its callback, and each test begins with a null component so
 * initialization really runs. The tests cover single creation, token fetch, caching and
 * revocation, clock-driven expiry, the auth interceptor, the client description, bidder tokens and
 * telemetry publishing. Effects on the server side are checked by searching its captured output.
 */
package com.linkedin.audiencenetwork.core

import android.util.Base64
import com.linkedin.audiencenetwork.StubServer
import com.linkedin.audiencenetwork.await
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.internal.CoreComponentImpl
import com.linkedin.audiencenetwork.core.internal.LoggerImpl
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.waitUntil
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreServiceProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(): CoreComponent {
        // Stays null until the callback runs, so waitUntil can tell "not yet" apart from a false
        // result, which the next assert then rejects.
        var started: Boolean? = null
        CoreServiceProvider.initialize(app, "app.id", "2.0", StubServer.baseUrl) { started = it }
        waitUntil { started != null }
        assertEquals(true, started)
        return CoreServiceProvider.component!!
    }

    private fun event(description: String) = TelemetryEvent(
        TelemetryEventType.CANDIDATES_FETCH_FAILED, TelemetryEventSeverity.INFO, 1, description
    )

    private fun stubReceived(text: String) = StubServer.output.any { it.contains(text) }

    @Before
    fun resetComponent() {
        // CoreServiceProvider keeps its component in a static field, so without this reset one
        // test's component would carry over into the next.
        CoreServiceProvider.component = null
    }

    @Test
    fun startCreatesComponentOnceAndInitializesItsServices() {
        val component = start()
        assertTrue(component.coreService().isInitialized())
        assertTrue(component.networkService().isInitialized())
        assertTrue(component.authenticationService().isInitialized())
        // A second start, with the component already set, must return the same instance rather
        // than build a new one.
        assertSame(component, start())
    }

    @Test
    fun authenticationFetchesCachesAndRevokesTheToken() {
        val authenticationService = start().authenticationService()
        assertNull(authenticationService.getAccessToken())
        val token = await { authenticationService.fetchAccessToken() }
        assertEquals(token, authenticationService.getAccessToken())
        val store = CoreServiceProvider.component!!.keyValueStore()
        // The fetched token must also be persisted under ACCESS_TOKEN_CACHE_KEY, and the restart
        // below relies on that.
        assertEquals(token, await { store.getDataModel(AccessToken.ACCESS_TOKEN_CACHE_KEY, AccessToken::class) })

        // A new start reads the cached token back.
        CoreServiceProvider.component = null
        assertEquals(token, start().authenticationService().getAccessToken())

        assertTrue(CoreServiceProvider.component!!.authenticationService().revokeAccessToken())
        assertNull(CoreServiceProvider.component!!.authenticationService().getAccessToken())
        // Removal from the store happens asynchronously, so the check repeats until the key is
        // gone.
        waitUntil { await { !store.contains(AccessToken.ACCESS_TOKEN_CACHE_KEY) } }
    }

    @Test
    fun accessTokenExpiresByTheClock() {
        var now = System.currentTimeMillis()
        // A mutable clock lets the test move time to the exact expiry instant and then one
        // millisecond past it.
        val clock = object : Clock() {
            override val currentTimestamp get() = Timestamp(now)
        }
        val authenticationService = CoreComponentImpl(app, "app.id", "2.0", StubServer.baseUrl, clock)
            .authenticationService()
        val token = await { authenticationService.fetchAccessToken() }
        // At expirationTimeInMillis the token still counts as valid. One millisecond later,
        // getAccessToken returns null.
        now = token.expirationTimeInMillis()
        assertEquals(token, authenticationService.getAccessToken())
        now += 1
        assertNull(authenticationService.getAccessToken())
    }

    @Test
    fun interceptorAddsTokenOrRefusesAndFetches() {
        val authenticationService = start().authenticationService()
        val interceptor = AuthHttpInterceptor(LoggerImpl(), { authenticationService }, Dispatchers.IO)
        val refused = HttpRequest("${StubServer.baseUrl}/telemetry")
        // No token is cached yet, so the interceptor refuses and adds no header. The waitUntil
        // that follows shows the refusal also started a fetch.
        assertFalse(interceptor.intercept(refused).proceed)
        assertTrue(refused.headers.isEmpty())

        waitUntil { authenticationService.getAccessToken() != null }
        val token = authenticationService.getAccessToken()!!
        val request = HttpRequest("${StubServer.baseUrl}/telemetry")
        assertTrue(interceptor.intercept(request).proceed)
        assertEquals("Bearer ${token.token}", request.headers["Authorization"])

        // Intercepting a 401 response must trigger a fresh fetch, so the test waits until a token
        // different from the old one appears.
        interceptor.intercept(HttpResponse<Unit>(401, null))
        waitUntil { authenticationService.getAccessToken().let { it != null && it != token } }
    }

    @Test
    fun describesTheClient() {
        val component = start()
        val provider = component.lanSdkDataProvider()
        val client = provider.lanSdkClient
        assertEquals(component.authenticationService().getClientSessionUUID(), client.clientSessionUUID)
        assertEquals("35", client.device.osVersion)
        assertEquals("ANDROID", client.device.clientType)
        assertEquals("Android OS", client.device.osName)
        assertEquals("robolectric", client.device.deviceModel)
        assertEquals("2.0", client.publisher.mobilePublisher.clientVersion)
        assertEquals("1.0.0", client.publisher.mobilePublisher.sdkVersion)
        assertEquals("app.id", client.publisher.mobilePublisher.clientApplicationId)
        // The JSON form must describe the same client, checked through its clientType and session
        // id.
        val json = Json.parseToJsonElement(provider.lanSdkClientInJSONFormat).jsonObject
        assertEquals("ANDROID", json["device"]!!.jsonObject["clientType"]!!.jsonPrimitive.content)
        assertEquals(client.clientSessionUUID, json["clientSessionUUID"]!!.jsonPrimitive.content)
    }

    @Test
    fun bidderTokenHoldsTheClientAndReachesTelemetry() {
        val component = start()
        await { component.authenticationService().fetchAccessToken() }
        val bidderToken = await { component.coreService().fetchBidderToken() }
        // The bidder token is Base64 of a JSON document whose lanSdkClient holds this session's
        // client session id.
        val json = Json.parseToJsonElement(Base64.decode(bidderToken, Base64.NO_WRAP).decodeToString()).jsonObject
        assertEquals(
            component.authenticationService().getClientSessionUUID(),
            json["lanSdkClient"]!!.jsonObject["clientSessionUUID"]!!.jsonPrimitive.content
        )
        // Generating the token must also send a telemetry event, which the server logs along with
        // the token itself.
        waitUntil { stubReceived("BIDDER_TOKEN_GENERATION_COMPLETE") && stubReceived(bidderToken) }
    }

    @Test
    fun telemetryPublishesWhenForcedAndKeepsWhatFailed() {
        val component = start()
        val telemetryService = component.telemetryService()
        val authenticationService = component.authenticationService()

        // Without a token the interceptor refuses and starts a fetch; the events stay queued.
        await { telemetryService.reportEvent(event("queued-1")) }
        await { telemetryService.reportEvent(event("refused-2"), forcePublish = true) }
        waitUntil { authenticationService.getAccessToken() != null }
        assertFalse(stubReceived("queued-1") || stubReceived("refused-2"))

        // Once a token exists, one forced publish sends the earlier queued events together with
        // the new one.
        await { telemetryService.reportEvent(event("forced-3"), forcePublish = true) }
        waitUntil { stubReceived("queued-1") && stubReceived("refused-2") && stubReceived("forced-3") }
    }
}
