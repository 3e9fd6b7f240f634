/*
 * Exercises KeyValueStoreImpl over SharedPreferences and a per-module directory under filesDir.
 * The tests cover typed puts and gets, null for absent or mistyped keys, file storage once a value
 * reaches 2 MiB, and remove, contains and clear across both places. Each put returns true on
 * success, which every call asserts.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.LoggerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logger = LoggerImpl()
    private val store = KeyValueStoreImpl(
        app, MODULE, logger, Dispatchers.IO, LiUncaughtExceptionHandler(logger), Mutex(), Gson()
    )
    /**
     * Values of 2 MiB or more are expected to appear as key.txt files in this directory.
     */
    private val moduleDirectory = File(app.filesDir, MODULE)

    @Test
    fun storesAndReadsTypedValues() = runBlocking {
        val token = AccessToken("abc", 60, 1000)
        assertTrue(store.put("string", "text"))
        assertTrue(store.put("int", 7))
        assertTrue(store.put("long", 8L))
        assertTrue(store.put("float", 1.5f))
        assertTrue(store.put("boolean", true))
        assertTrue(store.put("set", setOf(1, 2), Int::class))
        assertTrue(store.put("model", token))
        assertTrue(store.put("json", JSONObject("""{"a":1}""")))
        assertTrue(store.put("bytes", byteArrayOf(0, 10, -1)))
        // Small streams, whether from memory or a file, are read fully and stored like byte
        // arrays, so no file is written.
        assertTrue(store.put("stream", ByteArrayInputStream(byteArrayOf(4, 5))))
        val file = File(app.cacheDir, "small").apply { writeBytes(byteArrayOf(6, 7)) }
        assertTrue(store.put("fileStream", file.inputStream()))

        assertEquals("text", store.getString("string"))
        assertEquals(7, store.getInt("int"))
        assertEquals(8L, store.getLong("long"))
        assertEquals(1.5f, store.getFloat("float"))
        assertEquals(true, store.getBoolean("boolean"))
        assertEquals(setOf(1, 2), store.getSet("set", Int::class))
        assertEquals(token, store.getDataModel("model", AccessToken::class))
        assertEquals(1, store.getJSONObject("json")!!.getInt("a"))
        assertArrayEquals(byteArrayOf(0, 10, -1), store.getByteArray("bytes"))
        assertArrayEquals(byteArrayOf(4, 5), store.getInputStream("stream")!!.readBytes())
        assertArrayEquals(byteArrayOf(6, 7), store.getInputStream("fileStream")!!.readBytes())
        // All these values are small, so the module directory must stay empty.
        assertFalse(moduleDirectory.list().orEmpty().any())
    }

    @Test
    fun readsAbsentOrMistypedKeysAsNull() = runBlocking {
        assertNull(store.getString("missing"))
        assertTrue(store.put("string", "text"))
        // A string stored under the key does not convert to an Int, so the read gives null.
        assertNull(store.getInt("string"))
    }

    @Test
    fun keepsValuesFromTwoMebibytesInFilesExactly() = runBlocking {
        // Exactly 2 × 1024 × 1024 = 2,097,152 bytes, the size at which values move to a file.
        val large = ByteArray(2 * 1024 * 1024) { 'x'.code.toByte() }.also {
            // Newlines at both ends and a -1 byte would expose any line-based or text decoding
            // that altered bytes on the round trip.
            it[0] = '\n'.code.toByte()
            it[1] = -1
            it[it.size - 1] = '\n'.code.toByte()
        }
        assertTrue(store.put("large", large))
        assertTrue(File(moduleDirectory, "large.txt").exists())
        assertArrayEquals(large, store.getByteArray("large"))
        assertArrayEquals(large, store.getInputStream("large")!!.readBytes())

        val file = File(app.cacheDir, "large").apply { writeBytes(large) }
        assertTrue(store.put("stream", file.inputStream()))
        assertArrayEquals(large, store.getByteArray("stream"))

        // Just under 2 MiB stays in SharedPreferences.
        assertTrue(store.put("almost", ByteArray(2 * 1024 * 1024 - 1)))
        // 2,097,151 bytes is one short of the threshold, so no file is created.
        assertFalse(File(moduleDirectory, "almost.txt").exists())

        // Putting a small value under the key moves it out of the file.
        assertTrue(store.put("large", byteArrayOf(1)))
        assertFalse(File(moduleDirectory, "large.txt").exists())
        // The small value is now read back from preferences, not from the deleted file.
        assertArrayEquals(byteArrayOf(1), store.getByteArray("large"))
    }

    @Test
    fun removesContainsAndClears() = runBlocking {
        assertTrue(store.put("a", "1"))
        // 3 MiB goes to a file, so contains, remove and clear must also handle file-backed keys.
        assertTrue(store.put("b", ByteArray(3 * 1024 * 1024)))
        assertTrue(store.contains("a"))
        assertTrue(store.contains("b"))
        assertTrue(store.remove("a"))
        assertFalse(store.contains("a"))
        // Removing a key that is already absent returns false.
        assertFalse(store.remove("a"))
        assertTrue(store.put("a", "1"))
        assertTrue(store.clear())
        assertFalse(store.contains("a"))
        // clear must delete the file-backed value as well.
        assertFalse(store.contains("b"))
        assertNull(store.getString("a"))
    }

    private companion object {
        const val MODULE = "test"
    }
}
