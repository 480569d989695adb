/*
 * Packages H.264 video and AAC audio into fragmented MP4 for live delivery. initialization builds
 * the one-off ftyp and moov, with video as track 1, audio as track 2, empty sample tables and an
 * mvex block. fragment then turns each batch of samples into a moof followed by its mdat. Every
 * box is built by nested box and full calls, which write big-endian fields and take each size from
 * payloads already built. The companion helpers turn Annex B input into the 4-byte length-prefixed
 * NALs that avcC declares.
 */
package com.telrania.cast

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * fps only bounds the video batch size and sets the last frame's duration; audioRate is both the
 * audio timescale and the declared sample rate.
 */
class LiveMp4(
    val sps: ByteArray,
    val pps: ByteArray,
    val asc: ByteArray,
    val width: Int,
    val height: Int,
    val fps: Int = 20,
    val audioRate: Int = 48000
) {
    /**
     * time is in the owning track's timescale, so video counts microseconds and consecutive audio
     * samples differ by exactly 1024; keyFrame only affects video flags.
     */
    data class Sample(val data: ByteArray, val time: Long, val keyFrame: Boolean = false)

    // Unity transformation matrix shared by mvhd and tkhd
    private val matrix = bytes { output ->
        listOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000)
            .forEach { output.writeInt(it) }
    }

    init {
        // The SPS needs at least its header byte plus the three profile/level bytes read by
        // codecs and avcC.
        require(sps.size in 4..65535 && pps.size in 1..65535 && asc.size in 2..64)
        // These bounds keep width and height within avc1's 16-bit fields and within tkhd's 32-bit
        // fields after shifting left by 16.
        require(width in 16..1920 && height in 16..1080 && fps in 10..30)
    }

    /**
     * Runs block against a fresh in-memory big-endian stream and returns the bytes it wrote.
     */
    private fun bytes(block: (DataOutputStream) -> Unit) =
        ByteArrayOutputStream().also { DataOutputStream(it).use(block) }.toByteArray()

    private fun box(type: String, vararg payload: ByteArray): ByteArray {
        require(type.length == 4)
        // The size includes the 8-byte header, so a 10-byte payload declares 18; writeBytes keeps
        // only each char's low byte, so type must be ASCII.
        val size = 8 + payload.sumOf { it.size }
        require(size <= 4_194_304)
        return bytes {
            it.writeInt(size)
            it.writeBytes(type)
            payload.forEach(it::write)
        }
    }

    private fun full(type: String, version: Int = 0, flags: Int = 0, vararg payload: ByteArray): ByteArray {
        // The leading word holds the version in its top byte and 24 flag bits below, so version 1
        // with flags 0x701 gives 0x01000701.
        val head = bytes { it.writeInt((version shl 24) or flags) }
        return box(type, head, *payload)
    }

    /**
     * Hex of the profile, constraint and level bytes after the NAL header; an SPS starting 67 64
     * 00 1f yields avc1.64001f.
     */
    fun codecs() =
        "avc1." + sps.drop(1).take(3).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun descriptor(tag: Int, data: ByteArray): ByteArray {
        require(data.size < 16384)
        return bytes {
            it.writeByte(tag)
            // Lengths use 7-bit groups, with the high bit marking that another group follows; 200
            // bytes encode as 0x81 0x48.
            if (data.size >= 128) it.writeByte(0x80 or (data.size shr 7))
            it.writeByte(data.size and 0x7f)
            it.write(data)
        }
    }

    /**
     * Sample tables stay empty because every sample is described later in fragments; video picks
     * the avc1 entry and the vide handler, otherwise mp4a and soun.
     */
    private fun track(id: Int, video: Boolean): ByteArray {
        val trackHeader = full(
            "tkhd", 0, 7, bytes {
                it.writeInt(0); it.writeInt(0); it.writeInt(id); it.writeInt(0); it.writeInt(0)
                it.writeLong(0); it.writeShort(0); it.writeShort(0)
                // Volume is 8.8 fixed point, 1.0 for audio and 0 for video; the width and height
                // that follow are 16.16.
                it.writeShort(if (video) 0 else 0x0100); it.writeShort(0)
                it.write(matrix); it.writeInt(if (video) width shl 16 else 0)
                it.writeInt(if (video) height shl 16 else 0)
            }
        )
        // Language code 0x55c4 is "und"
        val mediaHeader = full(
            "mdhd", 0, 0, bytes {
                it.writeInt(0); it.writeInt(0)
                // These timescales match the units of Sample.time and of the trun durations that
                // fragment writes.
                it.writeInt(if (video) 1_000_000 else audioRate)
                it.writeInt(0); it.writeShort(0x55c4); it.writeShort(0)
            }
        )
        val handler = full(
            "hdlr", 0, 0, bytes {
                it.writeInt(0); it.writeBytes(if (video) "vide" else "soun")
                it.write(ByteArray(12)); it.writeBytes("TelraNia"); it.writeByte(0)
            }
        )
        val entry = if (video) {
            val config = box(
                "avcC", bytes {
                    // 0xff declares 4-byte NAL lengths, matching avcc's output, and 0xe1 declares
                    // exactly one SPS.
                    it.writeByte(1); it.write(sps, 1, 3); it.writeByte(0xff); it.writeByte(0xe1)
                    it.writeShort(sps.size); it.write(sps); it.writeByte(1)
                    it.writeShort(pps.size); it.write(pps)
                }
            )
            box(
                "avc1", bytes {
                    it.write(ByteArray(6)); it.writeShort(1); it.write(ByteArray(16))
                    it.writeShort(width); it.writeShort(height)
                    // Both resolutions are 72 dpi in 16.16 fixed point, followed by a frame count
                    // of 1.
                    it.writeInt(0x480000); it.writeInt(0x480000); it.writeInt(0); it.writeShort(1)
                    it.write(ByteArray(32)); it.writeShort(0x18); it.writeShort(0xffff)
                },
                config
            )
        } else {
            val config = descriptor(4, bytes {
                // 0x40 marks MPEG-4 audio and 0x15 the audio stream type; both bitrates are
                // declared as 192000, and asc is nested as descriptor 5.
                it.writeByte(0x40); it.writeByte(0x15); it.write(ByteArray(3))
                it.writeInt(192_000); it.writeInt(192_000); it.write(descriptor(5, asc))
            }).let { decoder ->
                descriptor(3, bytes {
                    it.writeShort(id); it.writeByte(0); it.write(decoder)
                    it.write(descriptor(6, byteArrayOf(2)))
                })
            }.let { full("esds", 0, 0, it) }
            box(
                "mp4a", bytes {
                    it.write(ByteArray(6)); it.writeShort(1); it.write(ByteArray(8))
                    // Two channels of 16-bit samples; 48000 shl 16 wraps negative as an Int, but
                    // writeInt still emits the intended unsigned 16.16 bits.
                    it.writeShort(2); it.writeShort(16); it.writeInt(0); it.writeInt(audioRate shl 16)
                },
                config
            )
        }
        // Every table declares zero entries except stsd, whose single entry is description 1, the
        // default that trex names.
        val sampleTable = box(
            "stbl",
            full("stsd", 0, 0, bytes { it.writeInt(1) }, entry),
            full("stts", 0, 0, bytes { it.writeInt(0) }),
            full("stsc", 0, 0, bytes { it.writeInt(0) }),
            full("stsz", 0, 0, bytes { it.writeInt(0); it.writeInt(0) }),
            full("stco", 0, 0, bytes { it.writeInt(0) })
        )
        val mediaBox = box(
            "mdia",
            mediaHeader,
            handler,
            box(
                "minf",
                if (video) full("vmhd", 0, 1, ByteArray(8)) else full("smhd", 0, 0, ByteArray(4)),
                box("dinf", full("dref", 0, 0, bytes { it.writeInt(1) },
                    full("url ", 0, 1))),
                sampleTable
            )
        )
        return box("trak", trackHeader, mediaBox)
    }

    /**
     * The result must precede every fragment, because it carries the codec records and the mvex
     * block that permits moof boxes.
     */
    fun initialization(): ByteArray {
        val moov = box(
            "moov",
            full("mvhd", 0, 0, bytes {
                it.writeInt(0); it.writeInt(0); it.writeInt(1_000); it.writeInt(0)
                it.writeInt(0x00010000); it.writeShort(0x0100); it.write(ByteArray(10))
                // The movie timescale is 1000, and next_track_ID is 3 because the two tracks use
                // ids 1 and 2.
                it.write(matrix); it.write(ByteArray(24)); it.writeInt(3)
            }),
            track(1, true),
            track(2, false),
            box("mvex",
                *(1..2).map { trackId ->
                    full("trex", 0, 0, bytes {
                        // The default duration, size and flags are zero, so every trun must carry
                        // all three per sample.
                        it.writeInt(trackId); it.writeInt(1); it.writeInt(0); it.writeInt(0)
                        it.writeInt(0)
                    })
                }.toTypedArray())
        )
        return box("ftyp", bytes {
            it.writeBytes("iso6"); it.writeInt(1); it.writeBytes("iso6mp41avc1dash")
        }) + moov
    }

    /**
     * Video data goes before audio, both in the mdat and in the offsets each trun records.
     */
    fun fragment(sequence: Long, video: List<Sample>, audio: List<Sample>): ByteArray {
        // mfhd stores sequence + 1 in 32 bits, so sequence 0 becomes fragment number 1.
        require(sequence in 0L until 0xffff_ffffL)
        // A batch must open on a key frame and hold at most six seconds at the nominal rate, for
        // example 120 samples at 20 fps.
        require(video.isNotEmpty() && video.size <= fps * 6 && video[0].keyFrame)
        require(audio.isNotEmpty() && audio.size <= 300)
        require(video.zipWithNext().all { it.second.time > it.first.time })
        // Audio must have no gaps, because every audio trun entry gets the fixed 1024 duration.
        require(audio.zipWithNext().all { it.second.time == it.first.time + 1024 })
        val head = full("mfhd", 0, 0, bytes { it.writeInt((sequence + 1).toInt()) })
        fun traf(id: Int, samples: List<Sample>, offset: Int): ByteArray {
            // Flag 0x20000 makes trun data offsets count from the start of this moof.
            val head = full(
                "tfhd", 0, 0x20000, bytes {
                    it.writeInt(id)
                }
            )
            val time = full("tfdt", 1, 0, bytes { it.writeLong(samples.first().time) })
            // Flags 0x701 turn on the data offset and the per-sample duration, size and flags.
            val run = full(
                "trun", 0, 0x701, bytes {
                    it.writeInt(samples.size); it.writeInt(offset)
                    samples.forEachIndexed { index, sample ->
                        // A video sample lasts until the next one starts; the last gets one
                        // nominal frame.
                        val next = samples.getOrNull(index + 1)?.time ?: (sample.time + 1_000_000 / fps)
                        // At 20 fps, video times 0, 50000 and 100000 give durations of 50000 each,
                        // the last being the nominal frame.
                        it.writeInt(if (id == 1) (next - sample.time).toInt() else 1024)
                        it.writeInt(sample.data.size)
                        // Sync sample flags for audio and key frames, non-sync otherwise
                        it.writeInt(if (id == 2 || sample.keyFrame) 0x2000000 else 0x101_0000)
                    }
                }
            )
            return box("traf", head, time, run)
        }
        // Built once with zero offsets to learn the moof size
        val measured = box("moof", head, traf(1, video, 0), traf(2, audio, 0))
        // trun fields have fixed widths, so the zero-offset pass is the same size; with a 600-byte
        // moof and 9000 video bytes, video starts at 608 (past mdat's header) and audio at 9608.
        val fragment = box("moof", head, traf(1, video, measured.size + 8),
            traf(2, audio, measured.size + 8 + video.sumOf { it.data.size }))
        return fragment + box("mdat", *(video + audio).map { it.data }.toTypedArray())
    }

    companion object {
        /**
         * Drops any bytes before the first start code and returns each NAL without its start code;
         * empty input yields an empty list.
         */
        fun nals(data: ByteArray): List<ByteArray> {
            val bounds = mutableListOf<Pair<Int, Int>>()
            var index = 0
            // A 4-byte code is still found because its third byte fails the 3-byte test; codes in
            // the last three bytes go unseen.
            while (index + 3 < data.size) {
                val length = when {
                    data[index] == 0.toByte() && data[index + 1] == 0.toByte() &&
                        data[index + 2] == 1.toByte() -> 3
                    index + 4 <= data.size && data[index] == 0.toByte() &&
                        data[index + 1] == 0.toByte() && data[index + 2] == 0.toByte() &&
                        data[index + 3] == 1.toByte() -> 4
                    else -> 0
                }
                if (length > 0) {
                    bounds += index to length
                    index += length
                } else {
                    index += 1
                }
            }
            // For 00 00 01 65 AA 00 00 00 01 68 BB, the NALs are 65 AA and 68 BB.
            return bounds.mapIndexed { item, bound ->
                data.copyOfRange(
                    bound.first + bound.second,
                    bounds.getOrNull(item + 1)?.first ?: data.size
                )
            }
        }

        @Throws(IOException::class)
        fun avcc(data: ByteArray): ByteArray {
            // Input that doesn't start with 00 00 01 or 00 00 00 01 is returned unchanged.
            val annexB = data.size >= 4 && data[0] == 0.toByte() && data[1] == 0.toByte() &&
                (data[2] == 1.toByte() || (data[2] == 0.toByte() && data[3] == 1.toByte()))
            val nalUnits = if (annexB) nals(data) else emptyList()
            if (nalUnits.isEmpty()) return data
            return ByteArrayOutputStream().also { output ->
                DataOutputStream(output).use { stream ->
                    nalUnits.forEach {
                        // The 4-byte big-endian length replaces the start code, so 00 00 00 01 65
                        // AA BB becomes 00 00 00 03 65 AA BB.
                        stream.writeInt(it.size)
                        stream.write(it)
                    }
                }
            }.toByteArray()
        }
    }
}
