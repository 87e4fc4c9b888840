/*
 * Checks that ECG values appended to ServerStorageManager's current session reach the service in
 * batches. Nothing is posted below 256 values, a failed post keeps its values for the next batch,
 * and closing a session flushes what is left. Each test pumps the main looper with runUntil. It
 * picks the endpoint through the ecg.service.url property, which is set before the values that
 * should go there are appended.
 */
package com.example.myapplication

import com.example.myapplication.datastorage.serverstorage.ServerECGValueEntry
import com.example.myapplication.datastorage.serverstorage.ServerStorageManager
import com.example.myapplication.start.runUntil
import com.example.myapplication.stubs.EcgServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class UploadTest : AppTestBase() {
    private val uploads = ServerStorageManager.instance

    /**
     * Value i becomes the entry (i * 0.5, 1000 + i, i % 3). For i = 10 that is 5.0, 1010 and 1,
     * which the service reports back as Reading(1010, 5.0, 1).
     */
    private fun append(count: Int, from: Int = 0) = (from until from + count).forEach {
        uploads.appendValueToCurrentSession(ServerECGValueEntry(it * 0.5, 1000L + it, it % 3))
    }

    @Test
    fun every256ValuesArePostedAsJsonToTheService() {
        uploads.startSession("AA:BB:CC:00:00:01", 3u)
        append(255)
        runUntil(500)
        assertEquals(0, service.readings("AA:BB:CC:00:00:01").size)
        append(1, from = 255)
        assertTrue(runUntil(5000) { service.readings("AA:BB:CC:00:00:01").size == 256 })
        assertEquals(3, service.channels("AA:BB:CC:00:00:01"))
        assertEquals(EcgServiceStandIn.Reading(1010, 5.0, 1), service.readings("AA:BB:CC:00:00:01")[10])
    }

    @Test
    fun aFailedPostKeepsTheValuesAndALaterBatchSendsThem() {
        // Binding port 0 and closing the socket at once yields a local port that nothing listens
        // on, so the first post is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("ecg.service.url", "http://127.0.0.1:$closedPort/ecgreadings")
        uploads.startSession("AA:BB:CC:00:00:02", 1u)
        append(256)
        runUntil(1000)

        System.setProperty("ecg.service.url", service.url)
        append(1, from = 256)
        assertTrue(runUntil(5000) { service.readings("AA:BB:CC:00:00:02").size == 257 })
        // Each of the 257 timestamps arrives once and in order, so the refused batch was kept and
        // sent ahead of value 256.
        assertEquals((0..256).map { 1000L + it }, service.readings("AA:BB:CC:00:00:02").map { it.timestamp })
    }

    @Test
    fun aSessionReplacedMidUploadKeepsItsOwnValuesAndClosingSendsThem() {
        ServerSocket(0).use { held ->
            held.soTimeout = 5000
            System.setProperty("ecg.service.url", "http://127.0.0.1:${held.localPort}/ecgreadings")
            uploads.startSession("AA:BB:CC:00:00:03", 1u)
            append(256)
            // The held socket accepts the first session's post and leaves it unanswered, so the
            // second session starts while that upload is in flight.
            held.accept().use { inFlight ->
                System.setProperty("ecg.service.url", service.url)
                uploads.startSession("AA:BB:CC:00:00:04", 1u)
                append(10, from = 300)
                inFlight.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray())
                runUntil(1000)
            }
        }
        // The second session's 10 values are below 256, so only closing it sends them, and under
        // its own address.
        uploads.closeSession()
        assertTrue(runUntil(5000) { service.readings("AA:BB:CC:00:00:04").size == 10 })
        assertEquals((300L until 310L).map { 1000L + it }, service.readings("AA:BB:CC:00:00:04").map { it.timestamp })
    }
}
