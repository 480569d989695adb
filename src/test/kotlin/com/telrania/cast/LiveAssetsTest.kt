/*
 * Runs a real LiveAssets HTTP server on the loopback address and fetches from it with
 * HttpURLConnection. LiveAssets is filled with an init segment and numbered segments. It then
 * serves a master playlist, a media playlist, the init segment and the segments under a
 * 64-character token path. The tests cover when content appears, the status for each method, byte
 * ranges, refusal of other client addresses, and a sliding window over the newest segments.
 */
package com.telrania.cast

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveAssetsTest {
    private val loopback = InetAddress.getLoopbackAddress()

    private fun fetch(url: String, method: String = "GET", range: String? = null): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        range?.let { c.setRequestProperty("Range", it) }
        // The status is read before the body, so 4xx codes do not throw here. Error bodies come
        // from the error stream, which may be null and then gives an empty string.
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) } ?: ""
        return c.responseCode to body
    }

    @Test fun servesPlaylistsInitAndSegmentsUnderItsToken() { LiveAssets(loopback).use { assets ->
        val base = assets.url().removeSuffix("master.m3u8")
        assertTrue(base.endsWith("/live/${assets.token}/") && assets.token.length == 64)
        // Nothing is served before initialize: both the init segment and the playlist give 404.
        assertEquals(404, fetch(base + "init.mp4").first)
        assertEquals(404, fetch(base + "stream.m3u8").first)
        assets.initialize("INIT".toByteArray(), "avc1.42e01e")
        assets.publish(0, 5.2, "zero".toByteArray())
        // One segment is not enough for ready; the second one makes it true.
        assertFalse(assets.ready())
        assets.publish(1, 2.0, "one".toByteArray())
        assertTrue(assets.ready())
        // The master playlist's CODECS value joins the video codec passed to initialize with
        // mp4a.40.2.
        assertTrue(fetch(assets.url()).second.contains("CODECS=\"avc1.42e01e,mp4a.40.2\"\nstream.m3u8\n"))
        val playlist = fetch(base + "stream.m3u8").second
        // TARGETDURATION reads 6 while the longest segment is 5.2 s, and each EXTINF keeps six
        // decimals.
        listOf("#EXT-X-TARGETDURATION:6\n", "#EXT-X-MEDIA-SEQUENCE:0\n", "#EXT-X-MAP:URI=\"init.mp4\"\n",
            "#EXTINF:5.200000,\nseg-0.m4s\n#EXTINF:2.000000,\nseg-1.m4s\n").forEach { assertTrue(it, it in playlist) }
        assertEquals(200 to "INIT", fetch(base + "init.mp4"))
        assertEquals(200 to "one", fetch(base + "seg-1.m4s"))
        // HEAD gives 200 with an empty body, OPTIONS gives 204 and DELETE gives 405. A query
        // string or a wrong token makes the path unknown.
        assertEquals(200 to "", fetch(base + "seg-1.m4s", "HEAD"))
        assertEquals(204, fetch(base + "seg-1.m4s", "OPTIONS").first)
        assertEquals(405, fetch(base + "seg-1.m4s", "DELETE").first)
        assertEquals(404, fetch(base + "seg-2.m4s").first)
        assertEquals(404, fetch(base + "seg-1.m4s?x=1").first)
        assertEquals(404, fetch(assets.url().replace(assets.token, "0".repeat(64))).first)
    } }

    @Test fun rangesAndRefusedPeers() {
        LiveAssets(loopback).use { assets ->
            assets.initialize("0123456789".toByteArray(), "avc1.42e01e")
            val init = assets.url().replace("master.m3u8", "init.mp4")
            // Ranges are inclusive: 2-5 of a ten-byte body gives four bytes, and an open end runs
            // to the last byte. An end past the body and a suffix range both get 416.
            assertEquals(206 to "2345", fetch(init, range = "bytes=2-5"))
            assertEquals(206 to "789", fetch(init, range = "bytes=7-"))
            assertEquals(416, fetch(init, range = "bytes=0-200").first)
            assertEquals(416, fetch(init, range = "bytes=-5").first)
            val statuses = assets.httpStats()["statuses"] as Map<*, *>
            // httpStats counts responses per status code as Long values keyed by the code's text.
            assertEquals(listOf(2L, 2L), listOf(statuses["206"], statuses["416"]))
        }
        // Only the TV's address may fetch; anyone else is refused even with the token.
        LiveAssets(loopback, InetAddress.getByName("::1")).use { assets ->
            assets.initialize("0123456789".toByteArray(), "avc1.42e01e")
            assertEquals(403, fetch(assets.url().replace("master.m3u8", "init.mp4")).first)
        }
    }

    @Test fun keepsAContiguousWindowOfTheNewestSegments() { LiveAssets(loopback).use { assets ->
        assets.initialize(ByteArray(1), "avc1.42e01e")
        for (sequence in 0L until 20L) assets.publish(sequence, 2.0, byteArrayOf(sequence.toByte()))
        // Twenty 1-byte segments leave 15 of them, sequences 5 through 19, and the next expected
        // sequence is 20.
        assertEquals("{segments=15, bytes=15, next_sequence=20}", assets.stats().toString())
        val base = assets.url().removeSuffix("master.m3u8")
        assertTrue("#EXT-X-MEDIA-SEQUENCE:5\n" in fetch(base + "stream.m3u8").second)
        assertEquals(404, fetch(base + "seg-4.m4s").first)
        assertArrayEquals(byteArrayOf(5), fetch(base + "seg-5.m4s").second.toByteArray())
        // Skipping ahead to 21 is refused, and so is sequence 20 with a 7 s duration, where 2 s
        // segments were accepted.
        assertThrows(IllegalArgumentException::class.java) { assets.publish(21, 2.0, ByteArray(1)) }
        assertThrows(IllegalArgumentException::class.java) { assets.publish(20, 7.0, ByteArray(1)) }
    } }
}
