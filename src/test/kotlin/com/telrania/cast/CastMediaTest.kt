/*
 * Checks the fragmented MP4 writer LiveMp4 and StageCanvas.writeYuv byte by byte. A small
 * recursive walker reads each box's 4-byte big-endian size and 4-character type. It descends into
 * children past an 8-byte header, so the tests can assert box order and read fields at fixed
 * offsets. The cases cover an initialization segment with one video and one audio track, a
 * fragment whose runs point into its mdat, Annex B to length-prefixed conversion, and RGB to
 * planar YUV.
 */
package com.telrania.cast

import com.telrania.device.CastPhone
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CastMediaTest {
    /**
     * A five-byte SPS: its second to fourth bytes reappear in the codec string and in avcC.
     */
    private val sps = byteArrayOf(0x67, 0x42, 0xe0.toByte(), 0x1e, 0x11)
    private val mp4 = LiveMp4(sps, byteArrayOf(0x68, 0x22), byteArrayOf(0x11, 0x90.toByte()), 640, 360)

    /** Boxes from [at] to [end] as (type, offset, size). */
    private fun boxes(data: ByteArray, at: Int = 0, end: Int = data.size): List<Triple<String, Int, Int>> =
        if (at >= end) emptyList() else ByteBuffer.wrap(data).getInt(at).let { size ->
            listOf(Triple(String(data, at + 4, 4), at, size)) + boxes(data, at + size, end)
        }

    /**
     * skip is the header length before the first child: 8 covers the size and type fields.
     */
    private fun inside(data: ByteArray, box: Triple<String, Int, Int>, skip: Int = 8) = boxes(data, box.second + skip, box.second + box.third)

    @Test fun initializationDescribesBothTracks() {
        val init = mp4.initialization()
        assertEquals(listOf("ftyp", "moov"), boxes(init).map { it.first })
        val moov = inside(init, boxes(init)[1])
        assertEquals(listOf("mvhd", "trak", "trak", "mvex"), moov.map { it.first })
        assertEquals(listOf("trex", "trex"), inside(init, moov[3]).map { it.first })
        // The codec string is avc1 followed by the SPS's second, third and fourth bytes in hex:
        // 42, e0, 1e.
        assertEquals("avc1.42e01e", mp4.codecs())
        val text = String(init, Charsets.ISO_8859_1)
        // avcC: version 1, profile/compatibility/level from the SPS, 4-byte lengths, one SPS.
        val avcC = text.indexOf("avcC") + 4
        assertArrayEquals(byteArrayOf(1, 0x42, 0xe0.toByte(), 0x1e, 0xff.toByte(), 0xe1.toByte(), 0, 5) + sps, init.copyOfRange(avcC, avcC + 13))
        listOf("vide", "soun", "esds", "avc1", "mp4a").forEach { assertEquals(it, true, it in text) }
    }

    @Test fun fragmentPointsItsRunsAtTheMediaData() {
        val video = listOf(LiveMp4.Sample(byteArrayOf(1, 2, 3), 0, keyFrame = true), LiveMp4.Sample(byteArrayOf(4), 80_000))
        val audio = listOf(LiveMp4.Sample(byteArrayOf(9, 9), 0), LiveMp4.Sample(byteArrayOf(8), 1024))
        val data = mp4.fragment(6, video, audio)
        val (moof, mdat) = boxes(data)
        assertEquals("moof" to "mdat", moof.first to mdat.first)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 9, 9, 8), data.copyOfRange(mdat.second + 8, data.size))
        val parts = inside(data, moof)
        assertEquals(listOf("mfhd", "traf", "traf"), parts.map { it.first })
        // The mfhd sequence number, at offset 12, reads 7 for a fragment created with 6, one
        // higher than the argument.
        assertEquals(7, ByteBuffer.wrap(data).getInt(parts[0].second + 12))
        val offsets = parts.drop(1).map { traf ->
            val trun = inside(data, traf).single { it.first == "trun" }
            ByteBuffer.wrap(data).getInt(trun.second + 12) to ByteBuffer.wrap(data).getInt(trun.second + 16)
        }
        // Each trun holds two samples. The video data offset is the moof size plus the 8-byte mdat
        // header. The audio offset is 4 further, past the 3 + 1 video bytes, which matches an mdat
        // holding all video and then all audio.
        assertEquals(listOf(2 to moof.third + 8, 2 to moof.third + 8 + 4), offsets)
        // Video durations follow the sample times, the last one a nominal 20 fps frame.
        val videoRun = inside(data, parts[1]).single { it.first == "trun" }.second
        // Entries start 20 bytes into the trun and are 12 bytes apart. A 50,000-tick frame at 20
        // fps means a timescale of 1,000,000 per second.
        assertEquals(listOf(80_000, 50_000), listOf(20, 32).map { ByteBuffer.wrap(data).getInt(videoRun + it) })
        // Video whose times run backwards is rejected, and so are audio samples spaced 2048 apart
        // where a spacing of 1024 was accepted.
        assertThrows(IllegalArgumentException::class.java) { mp4.fragment(0, video.reversed(), audio) }
        assertThrows(IllegalArgumentException::class.java) { mp4.fragment(0, video, audio.map { it.copy(time = it.time * 2) }) }
    }

    @Test fun annexBUnitsBecomeLengthPrefixed() {
        val annexB = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, 0x22)
        // Both four-byte and three-byte start codes split units, and input with no start code
        // yields no units.
        assertEquals(listOf(listOf<Byte>(0x67, 0x42), listOf<Byte>(0x68, 0x22)), LiveMp4.nals(annexB).map { it.toList() })
        assertEquals(emptyList<ByteArray>(), LiveMp4.nals(byteArrayOf(5, 6, 7, 8, 9)))
        assertArrayEquals(byteArrayOf(0, 0, 0, 2, 0x67, 0x42, 0, 0, 0, 2, 0x68, 0x22), LiveMp4.avcc(annexB))
        // Input that is already length-prefixed comes back unchanged.
        assertArrayEquals(byteArrayOf(0, 0, 0, 2, 0x65, 1), LiveMp4.avcc(byteArrayOf(0, 0, 0, 2, 0x65, 1)))
    }

    @Test fun writeYuvStoresLimitedRangeLumaAndTopLeftChroma() {
        val buffer = ByteBuffer.allocate(4 * 2 * 3 / 2)
        val white = 0xFFFFFFFF.toInt(); val red = 0xFFFF0000.toInt()
        StageCanvas.writeYuv(CastPhone.YuvImage(buffer, 4, 2), intArrayOf(white, 0xFF000000.toInt(), red, 0xFF0000FF.toInt(), 0xFF000000.toInt(), 0xFF000000.toInt(), 0, 0), 4, 2)
        // Trace: white gives luma 235, black gives 16, red 82, blue 41, and the two pixels given
        // as 0 also give 16. Chroma follows as a U plane and then a V plane, one value per 2x2
        // block, taken from the block's top-left pixel. White gives 128 and 128; red gives 90 and
        // 240.
        assertEquals(listOf(235, 16, 82, 41, 16, 16, 16, 16, 128, 90, 128, 240), buffer.array().map { it.toInt() and 0xff })
    }
}
