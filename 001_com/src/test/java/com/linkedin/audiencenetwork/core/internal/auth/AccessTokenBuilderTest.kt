/*
 * Builds tokens with a clock fixed at 1,000,000 ms, then checks the expiry arithmetic and the
 * rejection of incomplete JSON.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.Timestamp
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.internal.LoggerImpl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessTokenBuilderTest {
    private val builder = AccessTokenBuilder(LoggerImpl(), object : Clock() {
        override val currentTimestamp = Timestamp(1_000_000)
    })

    @Test
    fun buildsTokenThatExpiresAfterItsLifetime() {
        val token = builder.build(JSONObject("""{"token":"t","expiresInSeconds":60}""")) as AccessToken
        assertEquals("t", token.token)
        // Expiry is clock time plus lifetime in milliseconds: 1,000,000 + 60 × 1,000 = 1,060,000.
        assertEquals(1_060_000, token.expirationTimeInMillis())
        // The token is still valid at exactly that instant and counts as expired only once time
        // passes it.
        assertFalse(token.hasExpired(1_060_000))
        assertTrue(token.hasExpired(1_060_001))
    }

    @Test
    fun buildsNothingFromIncompleteResponses() {
        assertNull(builder.build(JSONObject("""{"token":"t"}""")))
        // A missing or non-numeric expiresInSeconds yields null rather than a token.
        assertNull(builder.build(JSONObject("""{"token":"t","expiresInSeconds":"soon"}""")))
    }
}
