/*
 * Checks how CoreServiceImpl handles system connectivity and memory callbacks, using Robolectric
 * shadows. The tests cover one shared network callback registration fanned out to every added
 * callback, no registration without ACCESS_NETWORK_STATE or when the init-for-shutdown flag is
 * stored, and the app callback firing only for UI-hidden trim events and never after shutdown.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest
import android.content.ComponentCallbacks2
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.waitUntil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class CoreServiceImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * A getter rather than a stored list, so each read sees the current registrations.
     */
    private val registered get() = shadowOf(connectivityManager).networkCallbacks
    private val service = CoreServiceImpl(
        app, LoggerImpl(), Dispatchers.Default, Dispatchers.IO, Dispatchers.Main, Mutex(),
        connectivityManager, CapabilitiesHelper(app)
    )

    private fun initialize() {
        var done = false
        service.initialize { done = it }
        waitUntil { done }
    }

    @Test
    fun registersOneCallbackAndFansEventsOut() {
        // Permission is granted before initialize, since the other test shows nothing is
        // registered without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        initialize()
        val available = mutableListOf<String>()
        service.addNetworkCallback(object : NetworkCallback() {
            override fun onAvailable(network: Network) { available.add("first") }
        })
        service.addNetworkCallback(object : NetworkCallback() {
            override fun onAvailable(network: Network) { available.add("second") }
        })
        // Two added callbacks still produce a single system registration.
        assertEquals(1, registered.size)

        // Firing the one system callback reaches both added callbacks, in the order they were
        // added.
        registered.single().onAvailable(ShadowNetwork.newInstance(1))
        assertEquals(listOf("first", "second"), available)

        service.shutdown()
        // Unregistration happens asynchronously, so the test waits for both the empty list and the
        // uninitialized state.
        waitUntil { registered.isEmpty() && !service.isInitialized() }
        // A callback added before initialize keeps the one registration.
        service.addNetworkCallback(NetworkCallback())
        initialize()
        assertEquals(1, registered.size)
    }

    @Test
    fun registersNothingWithoutPermissionOrWhenInitializedForShutdown() {
        initialize()
        assertTrue(service.isInitialized())
        assertTrue(registered.isEmpty())

        service.shutdown()
        waitUntil { !service.isInitialized() }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // Storing this flag before initialize makes the service initialize without registering a
        // network callback, even with permission granted.
        app.getSharedPreferences("init_for_shutdown_shared_preferences", Context.MODE_PRIVATE).edit()
            .putBoolean("initialization_for_shutdown", true).commit()
        initialize()
        assertTrue(service.isInitialized())
        assertTrue(registered.isEmpty())
    }

    @Test
    fun runsAppCallbackOnlyWhenUiIsHidden() {
        val runs = AtomicInteger()
        service.addAppComponentCallback { runs.incrementAndGet() }
        // RUNNING_LOW must be ignored. Only UI_HIDDEN counts, so the count settles at 1.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        waitUntil { runs.get() == 1 }
        // The sleep gives a wrongly delivered second run time to show up before the count is
        // checked.
        Thread.sleep(100)
        assertEquals(1, runs.get())

        service.shutdown()
        waitUntil { !service.isInitialized() }
        Thread.sleep(100)
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        Thread.sleep(100)
        assertEquals(1, runs.get())
    }
}
