/*
 * Checks small helpers from the app package. Event keeps its type and payload and rejects null for
 * either, ActiveLogFilter reports the default a subclass gives, Listeners hands out one shared
 * no-op instance, and Severity declares exactly three constants in order.
 */
package app

import app.event.Event
import app.log.ActiveLogFilter
import app.log.Listeners
import app.log.Severity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AppTest {

    @Test
    fun eventWrapsPayloadAndRefusesNull() {
        val event = Event(Runnable::class.java, "payload")
        assertSame(Runnable::class.java, event.eventType)
        assertEquals("payload", event.payload)
        assertEquals("Event{type: interface java.lang.Runnable, payload: payload}", event.toString())
        // runCatching returns the thrown exception, so each check passes only when the constructor
        // throws NullPointerException, not some other type.
        assertTrue(runCatching { Event(Runnable::class.java, null) }.exceptionOrNull() is NullPointerException)
        assertTrue(runCatching { Event(null, "payload") }.exceptionOrNull() is NullPointerException)
    }

    @Test
    fun activeLogFilterFollowsItsDefault() {
        assertFalse(object : ActiveLogFilter() {}.isActive)
        assertTrue(object : ActiveLogFilter() {
            override fun isActiveByDefault() = true
        }.isActive)
    }

    @Test
    fun noOpListenerIsShared() {
        assertSame(Listeners.getNoOp(), Listeners.getNoOp())
    }

    @Test
    fun severityLevelsInitialize() {
        assertEquals(listOf("WARNING", "ERROR", "HIDDEN"), Severity.values().map { it.name })
        assertSame(Severity.ERROR, Severity.valueOf("ERROR"))
    }
}
