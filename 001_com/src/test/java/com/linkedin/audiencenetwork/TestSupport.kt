/*
 * Shared helpers for Robolectric tests: a local server process that tests send real HTTP requests
 * to, and polling helpers that keep the paused main looper running so callbacks posted to it can
 * fire while a test waits.
 */
package com.linkedin.audiencenetwork

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The server stand-in in stubs/, started once per class loader on a free port of 127.0.0.1.
 */
object StubServer {
    val output: MutableList<String> = CopyOnWriteArrayList()

    /**
     * Lazy, so the process starts only on first use. Argument 0 lets it pick a free port, which is
     * read as the last space-separated word of its first output line. A daemon thread collects all
     * later lines into output.
     */
    val baseUrl: String by lazy {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "../stubs/SdkServer.java", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        val port = reader.readLine().substringAfterLast(' ')
        thread(isDaemon = true) { reader.forEachLine { output.add(it) } }
        "http://127.0.0.1:$port"
    }
}

/**
 * Idles the paused main looper, where Volley and Dispatchers.Main deliver, until [condition] holds.
 */
fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // The condition is checked once more after the loop, so a timeout fails the test instead of
    // returning silently.
    assertTrue("condition not met in time", condition())
}

/**
 * Runs [block] off the main thread and returns its result, idling the main looper meanwhile.
 */
fun <T> await(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    waitUntil { result.isCompleted }
    return runBlocking { result.await() }
}
