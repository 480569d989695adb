/*
 * Builds a fragmented MP4 by driving a video and an audio MediaCodec encoder together in one loop.
 * Each pass queues at most one frame drawn by StageCanvas from the stage model at that movie time,
 * feeds AAC input up to the same time, drains both encoders into sample lists and cuts as many
 * fragments as are complete. The first cut waits until both encoders have reported output formats,
 * then builds a LiveMp4 from their codec data and writes its initialization segment. Cancellation
 * is checked once per pass, and the encoders are released however the loop ends.
 */
package com.telrania.cast

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Bundle
import com.telrania.playback.BossState
import com.telrania.playback.stageModel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/**
 * Encodes the stage of [BossState] and the audio of an optional 16-bit PCM WAV into one fragmented
 * MP4 (640x360 H.264 at 20 fps, 48 kHz stereo AAC) cut into two-second fragments that each open on
 * a key frame. Each fragment goes to the callback as it is made, and the whole movie to the
 * destination. Without a WAV the movie is four silent seconds.
 */
class PreparedMovieEncoder {
    /**
     * progress receives the share of fragments done; fragment receives the initialization bytes,
     * the fragment bytes, its index and the fragment count; returning on cancel leaves a partial
     * file.
     */
    fun encode(
        wav: File?, model: BossState, destination: File, progress: (Double) -> Unit = {},
        fragment: (ByteArray, ByteArray, Int, Int) -> Unit = { _, _, _, _ -> }, cancelled: () -> Boolean = { false },
    ) {
        // The silent default is 4 s × 48,000 frames × 2 channels of zeros.
        val pcm = wav?.let(::readWav) ?: ShortArray(4 * 48_000 * 2)
        // Stereo frames at 48 kHz, since the samples are interleaved in pairs.
        val audioTotal = pcm.size / 2
        // Video frames round up at 20 fps with at least one. Ten seconds of audio, 480,000 frames,
        // gives 200 frames; a single audio frame still gives 1.
        val frames = ((audioTotal * 20L + 47_999) / 48_000).toInt().coerceAtLeast(1)
        // Forty frames are two seconds at 20 fps; the count rounds up, so 200 frames make 5
        // fragments and 201 make 6.
        val fragmentCount = (frames + 39) / 40
        val video = createEncoder(MediaFormat.MIMETYPE_VIDEO_AVC)
        // The try/finally has not started yet, so a failed audio encoder would otherwise leave the
        // video encoder unreleased.
        val audio = runCatching { createEncoder(MediaFormat.MIMETYPE_AUDIO_AAC) }.getOrElse { video.release(); throw it }
        val bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)
        // One bitmap, canvas and pixel array are reused for every frame.
        val canvas = Canvas(bitmap); val paint = Paint(Paint.ANTI_ALIAS_FLAG); val pixels = IntArray(640 * 360)
        val videoSamples = ArrayList<LiveMp4.Sample>(); val audioSamples = ArrayList<LiveMp4.Sample>()
        var videoFormat: MediaFormat? = null; var audioFormat: MediaFormat? = null
        var mp4: LiveMp4? = null; var init = ByteArray(0)
        // queuedVideo counts frames queued, the end-of-stream buffer included; queuedAudio counts
        // stereo frames; audioTime stamps AAC output in 48 kHz ticks.
        var queuedVideo = 0; var queuedAudio = 0; var audioEnded = false; var audioTime = 0L
        var videoDone = false; var audioDone = false; var fragmentIndex = 0
        val info = MediaCodec.BufferInfo()
        // The duplicate leaves the format's own buffer position untouched while its remaining
        // bytes are copied.
        fun csd(format: MediaFormat, key: String) = format.getByteBuffer(key)!!.duplicate().let { ByteArray(it.remaining()).also(it::get) }
        // Waits 1 ms per call; a format change records the format and keeps going, and any other
        // negative result ends this drain.
        fun drain(codec: MediaCodec, isVideo: Boolean) {
            while (true) {
                val output = codec.dequeueOutputBuffer(info, 1_000)
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (isVideo) videoFormat = codec.outputFormat else audioFormat = codec.outputFormat
                    continue
                }
                if (output < 0) return
                // Codec config buffers are skipped because the parameter sets are read from the
                // output formats instead.
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    val bytes = codec.getOutputBuffer(output)!!.run { position(info.offset); limit(info.offset + info.size); ByteArray(info.size).also { get(it) } }
                    if (isVideo) videoSamples += LiveMp4.Sample(LiveMp4.avcc(bytes), info.presentationTimeUs, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
                    else { audioSamples += LiveMp4.Sample(bytes, audioTime); audioTime += 1024 }
                }
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) if (isVideo) videoDone = true else audioDone = true
                codec.releaseOutputBuffer(output, false)
            }
        }
        // The file stays open for the whole loop and is closed even when cancellation returns
        // early.
        destination.outputStream().buffered().use { out ->
            // Cuts the next fragment once its video reaches the next key frame (or the end) and
            // the audio covers that time.
            fun cut(): Boolean {
                // Returns false until both output formats are known.
                val created = mp4 ?: run {
                    val videoFormat = videoFormat ?: return false; val audioFormat = audioFormat ?: return false
                    // The parameter sets may all be in csd-0 or split between csd-0 and csd-1, so
                    // csd-1 is optional.
                    val nal = LiveMp4.nals(csd(videoFormat, "csd-0")) + runCatching { LiveMp4.nals(csd(videoFormat, "csd-1")) }.getOrDefault(emptyList())
                    // The low five bits of a NAL header are its H.264 type; 7 selects the sequence
                    // and 8 the picture parameter set.
                    LiveMp4(nal.first { it[0].toInt() and 31 == 7 }, nal.first { it[0].toInt() and 31 == 8 }, csd(audioFormat, "csd-0"), 640, 360, 20)
                        .also { mp4 = it; init = it.initialization(); out.write(init) }
                }
                // The last fragment waits for end of stream on both encoders and then takes every
                // sample left.
                val last = fragmentIndex == fragmentCount - 1
                if (last && !(videoDone && audioDone)) return false
                // Otherwise the fragment ends before the first key frame at or after the next
                // two-second mark: for fragment 0 that is the key frame at 2,000,000 µs, frame 40.
                val end = if (last) videoSamples.size else videoSamples.indexOfFirst { it.keyFrame && it.time >= (fragmentIndex + 1) * 2_000_000L }
                // -1 means that key frame has not arrived yet and 0 would make an empty fragment,
                // so both wait.
                if (end <= 0) return false
                val videoEnd = if (last) Long.MAX_VALUE else videoSamples[end].time
                // Ticks become microseconds: tick 96,000 is 2,000,000 µs, so fragment 0 takes the
                // audio samples before it. Until an audio sample reaches the video end, -1 makes
                // the cut wait.
                val audioCount = if (last) audioSamples.size else audioSamples.indexOfFirst { it.time * 1_000_000 / 48_000 >= videoEnd }
                if (audioCount <= 0) return false
                // The sublists are copied because they are cleared right after.
                val data = created.fragment(fragmentIndex.toLong(), videoSamples.subList(0, end).toList(), audioSamples.subList(0, audioCount).toList())
                // Removing the cut samples makes the next fragment start again at index 0.
                videoSamples.subList(0, end).clear(); audioSamples.subList(0, audioCount).clear()
                out.write(data); fragment(init, data, fragmentIndex, fragmentCount)
                fragmentIndex++; progress(fragmentIndex.toDouble() / fragmentCount)
                return true
            }
            try {
                video.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                    setInteger(MediaFormat.KEY_BIT_RATE, 1_000_000); setInteger(MediaFormat.KEY_FRAME_RATE, 20)
                    // A two-second key frame interval matches the fragment length; the sync
                    // requests below force it.
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                    setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                audio.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    // 4096 bytes hold 1024 stereo 16-bit frames, the most one audio buffer is
                    // given.
                    setInteger(MediaFormat.KEY_BIT_RATE, 128_000); setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                video.start(); audio.start()
                while (fragmentIndex < fragmentCount) {
                    if (cancelled()) return
                    // Frames 0 to frames-1 are drawn and the end-of-stream buffer goes at index
                    // frames; if no input buffer frees within 10 ms, this pass queues no frame.
                    if (queuedVideo <= frames) video.dequeueInputBuffer(10_000).takeIf { it >= 0 }?.let { input ->
                        if (queuedVideo == frames) video.queueInputBuffer(input, 0, 0, frames * 50_000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        else {
                            // Movie time runs at the rendered tempo, so a frame shows the song that much further on.
                            StageCanvas.draw(canvas, paint, stageModel(model, queuedVideo * 50.0 * model.settings.tempo), 640, 360)
                            bitmap.getPixels(pixels, 0, 640, 0, 0, 640, 360)
                            // Without flexible YUV input the frame cannot be written.
                            val image = video.getInputImage(input) ?: error("Encoder does not provide flexible YUV input")
                            // The image is closed even if writing it throws.
                            try { StageCanvas.writeYuv(image, pixels, 640, 360) } finally { image.close() }
                            // Frames 40, 80 and so on request a key frame so every two-second mark
                            // has one for cut.
                            if (queuedVideo > 0 && queuedVideo % 40 == 0) video.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
                            // Frame n is stamped n × 50,000 µs; 640 × 360 × 3 / 2 is the size of a
                            // YUV 4:2:0 frame.
                            video.queueInputBuffer(input, 0, 640 * 360 * 3 / 2, queuedVideo * 50_000L, 0)
                        }
                        queuedVideo++
                    }
                    // Audio is fed up to the video time so both streams advance together.
                    while (!audioEnded && queuedAudio * 20L <= queuedVideo * 48_000L) {
                        val input = audio.dequeueInputBuffer(10_000); if (input < 0) break
                        // Once all PCM has been queued the count is 0, which sends an empty
                        // end-of-stream buffer.
                        val count = min(1024, audioTotal - queuedAudio)
                        val buffer = audio.getInputBuffer(input)!!.apply { clear(); order(ByteOrder.LITTLE_ENDIAN) }
                        // PCM is interleaved, so frame offset queuedAudio is short offset
                        // queuedAudio × 2.
                        buffer.asShortBuffer().put(pcm, queuedAudio * 2, count * 2)
                        audio.queueInputBuffer(input, 0, count * 4, queuedAudio * 1_000_000L / 48_000, if (count == 0) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        queuedAudio += count; audioEnded = count == 0
                    }
                    drain(video, true); drain(audio, false)
                    // Several fragments can become ready in one pass, so cut repeats until it
                    // declines.
                    while (fragmentIndex < fragmentCount && cut()) Unit
                }
            } finally {
                // stop may throw when the codec never started, so it is guarded; release always
                // runs.
                runCatching { video.stop() }; video.release()
                runCatching { audio.stop() }; audio.release()
                bitmap.recycle()
            }
        }
    }

    /**
     * Takes the first listed encoder that supports the MIME type and fails when none does.
     */
    private fun createEncoder(mime: String) = MediaCodec.createByCodecName(
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { it.isEncoder && mime in it.supportedTypes }?.name
            ?: error("No $mime encoder")
    )

    /** Reads 16-bit PCM as interleaved stereo at 48 kHz, taking the nearest frame of other rates. */
    private fun readWav(file: File): ShortArray {
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Requires at least a 12-byte header with the two expected constants at offsets 0 and 8.
        require(bytes.limit() >= 12 && bytes.getInt(0) == 0x46464952 && bytes.getInt(8) == 0x45564157) { "Not a WAV file" }
        // Stereo at 48 kHz is assumed unless a matching chunk before the data says otherwise.
        var at = 12; var channels = 2; var rate = 48_000
        while (at + 8 <= bytes.limit()) {
            // Chunks are walked from offset 12 by id and declared size.
            val id = bytes.getInt(at); val size = bytes.getInt(at + 4)
            // From this chunk the channel count is read at +10, the rate at +12 and the bits per
            // sample at +22.
            if (id == 0x20746d66) {
                channels = bytes.getShort(at + 10).toInt(); rate = bytes.getInt(at + 12)
                require(bytes.getShort(at + 22).toInt() == 16) { "WAV is not 16-bit PCM" }
            }
            if (id == 0x61746164) {
                // Samples start after the 8-byte chunk header and are limited to the declared
                // size.
                val samples = (bytes.position(at + 8) as ByteBuffer).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                samples.limit(min(size / 2, samples.limit()))
                val frames = samples.limit() / channels
                // Output length is frames × 48,000 / rate: 44,100 frames at 44.1 kHz become
                // 48,000. Each output frame reads the nearest earlier source frame, and min(it %
                // 2, channels - 1) sends a mono sample to both sides and keeps only the first two
                // channels of wider files.
                return ShortArray((frames * 48_000L / rate).toInt() * 2) {
                    samples.get((it / 2 * rate.toLong() / 48_000).toInt() * channels + min(it % 2, channels - 1))
                }
            }
            // Chunks of odd size are followed by one pad byte.
            at += 8 + size + (size and 1)
        }
        error("WAV has no data")
    }
}
