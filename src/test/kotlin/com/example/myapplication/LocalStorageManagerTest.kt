/*
 * Checks LocalStorageManager's file format. Ticks appended before startSession are dropped and no
 * file is written. After startSession, each tick goes to a file named after the session in the
 * app's ECGData directory: an 8-byte timestamp, a 1-byte value count, then that many 8-byte
 * doubles, all big-endian as ByteBuffer writes them by default.
 */
package com.example.myapplication

import android.content.Context
import com.example.myapplication.datastorage.LocalStorageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class LocalStorageManagerTest {
    @Test
    fun ticksAreWrittenInTheDocumentedLayoutOnceASessionHasStarted() {
        val context = RuntimeEnvironment.getApplication()
        val directory = context.getDir("ECGData", Context.MODE_PRIVATE)
        val tick = LocalStorageManager.ECGTick(0x0102030405060708, arrayOf(1.5, -2.0))
        val storage = LocalStorageManager.instance
        storage.initialize(context)
        storage.appendDataToCurrentSession(arrayOf(tick))
        assertEquals(0, directory.list()!!.size)

        storage.startSession("session-1")
        storage.appendDataToCurrentSession(arrayOf(tick, LocalStorageManager.ECGTick(9, arrayOf())))
        // 8 + 1 + 16 bytes for the tick with two values plus 8 + 1 for the empty tick, 34 in all.
        // The count byte is 0 when there are no values.
        val expected = ByteBuffer.allocate(8 + 1 + 16 + 8 + 1)
            .putLong(0x0102030405060708).put(2).putDouble(1.5).putDouble(-2.0)
            .putLong(9).put(0).array()
        assertArrayEquals(expected, File(directory, "session-1").readBytes())
    }
}
