/*
 * Renders the playback stage into 640x360 frames at 20 fps, mixes captured PCM into 48 kHz stereo,
 * feeds both to AVC and AAC MediaCodec encoders and packs their output into MP4 fragments handed
 * to LiveAssets. start runs encode on one background thread until running is cleared or an error
 * is thrown. close clears the flag and waits for that thread. Each loop pass schedules video and
 * audio input against wall-clock time, drains both encoders into sample lists, and lets publish
 * cut a fragment when enough has built up. The volatile counters expose progress and lag to other
 * threads.
 */
package com.telrania.cast

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import com.telrania.domain.NativeOutput
import com.telrania.playback.BossState
import com.telrania.playback.stageModel
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import org.json.JSONObject

class LiveEncoder(
  private val state: () -> BossState,
  private val assets: LiveAssets,
  private val muteLocal: Boolean = false,
  private val failed: (Throwable) -> Unit
) : AutoCloseable {
  private var thread: Thread? = null
  val running = AtomicBoolean(false)
  /**
   * Video frames queued so far; each stands for 50,000 µs of stream time.
   */
  @Volatile var frames = 0L
  /**
   * Counts 48 kHz stereo frames queued, rising by 1024 per AAC input buffer.
   */
  @Volatile var audioFrames = 0L
  @Volatile var maxCaptureFrames = 0L
  @Volatile var silenceFrames = 0L
  @Volatile var videoCodec = ""
  @Volatile var audioCodec = ""
  @Volatile var elapsedUs = 0L
  /**
   * Largest lag seen between wall-clock time and the scheduled time of the next frame, in µs.
   */
  @Volatile var maxVideoBehindUs = 0L
  @Volatile var maxAudioBehindUs = 0L

  fun start() {
    // A second start while the thread is still running throws IllegalStateException.
    check(running.compareAndSet(false, true))
    thread = Thread({
      try {
        // Errors are reported only while running is still set, so failures caused by close are not
        // passed to failed.
        runCatching { encode() }.onFailure { if (running.get()) failed(it) }
      } finally {
        running.set(false)
      }
    }, "vboss-live-encoder").also(Thread::start)
  }

  private fun createEncoder(mime: String): MediaCodec {
    val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
    val candidates = codecList.codecInfos
      .filter { it.isEncoder && mime in it.supportedTypes }
      .sortedByDescending { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && it.isHardwareAccelerated }
    val selected = candidates.firstOrNull { info ->
      if (mime != MediaFormat.MIMETYPE_VIDEO_AVC) return@firstOrNull true
      val colorFormats = info.getCapabilitiesForType(mime).colorFormats
      colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
    } ?: error("No compatible $mime encoder")
    return MediaCodec.createByCodecName(selected.name)
  }

  private fun encode() {
    val videoCodec = createEncoder(MediaFormat.MIMETYPE_VIDEO_AVC)
    // If audio encoder creation fails, the already created video codec is released before
    // rethrowing.
    val audioCodec = runCatching { createEncoder(MediaFormat.MIMETYPE_AUDIO_AAC) }.getOrElse {
      videoCodec.release(); throw it
    }
    val bitmap = runCatching { Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888) }.getOrElse {
      videoCodec.release(); audioCodec.release(); throw it
    }
    val canvas = Canvas(bitmap)
    val pixels = IntArray(640 * 360)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360).apply {
      setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
      setInteger(MediaFormat.KEY_BIT_RATE, 1_000_000)
      setInteger(MediaFormat.KEY_FRAME_RATE, 20)
      setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
      setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
      // With no B-frames, output timestamps rise strictly, which the reorder check in drain relies
      // on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
    }
    val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2).apply {
      setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
      setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
      // 4096 bytes holds one 1024-frame stereo block of 16-bit samples, the same size queued for
      // each audio input.
      setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096)
    }
    val videoSamples = ArrayList<LiveMp4.Sample>()
    val audioSamples = ArrayList<LiveMp4.Sample>()
    var videoFormat: MediaFormat? = null
    var audioFormat: MediaFormat? = null
    var mp4: LiveMp4? = null
    var sequence = 0L
    // Counted in 48 kHz samples; publish converts it to µs to compare against video times.
    var audioTimestamp = 0L
    val pcmFloat = FloatArray(1024 * 2)
    fun csd(format: MediaFormat, key: String): ByteArray {
      // Reading from a duplicate leaves the format's own buffer position untouched.
      val duplicate = format.getByteBuffer(key)!!.duplicate()
      val bytes = ByteArray(duplicate.remaining())
      duplicate.get(bytes)
      return bytes
    }
    fun publish() {
      val videoFormat = videoFormat ?: return
      val audioFormat = audioFormat ?: return
      // The init segment is built once, when both output formats are known; the SPS and PPS may
      // sit together in csd-0 or be split into csd-1.
      if (mp4 == null) {
        val nal = LiveMp4.nals(csd(videoFormat, "csd-0")) + runCatching {
          LiveMp4.nals(csd(videoFormat, "csd-1"))
        }.getOrDefault(emptyList())
        // The low five bits of the NAL header give the type: 7 is SPS and 8 is PPS.
        val sps = nal.first { it[0].toInt() and 31 == 7 }
        val pps = nal.first { it[0].toInt() and 31 == 8 }
        val asc = csd(audioFormat, "csd-0")
        val created = LiveMp4(sps, pps, asc, 640, 360, 20)
        mp4 = created
        assets.initialize(created.initialization(), created.codecs())
      }
      val mp4 = mp4 ?: return
      // Cut a fragment at the first key frame at least 1.5 s after the oldest buffered frame
      val videoCount = videoSamples.indexOfFirst { it.keyFrame && it.time >= videoSamples.first().time + 1_500_000 }
      // Index 0 can never qualify, so -1 or 0 means no cut yet; with a key frame every 2 s from 0,
      // index 40 at 2,000,000 µs gives a 40-frame fragment.
      if (videoCount <= 0) return
      val videoEnd = videoSamples[videoCount].time
      // Takes audio up to the first block starting at or after videoEnd; for 2,000,000 µs that is
      // 96,000 samples, first reached by block 94 at 96,256, so 94 blocks go out.
      val audioCount = audioSamples.indexOfFirst { it.time * 1_000_000 / 48_000 >= videoEnd }
      if (audioCount <= 0) return
      val videoFragment = videoSamples.subList(0, videoCount).toList()
      val audioFragment = audioSamples.subList(0, audioCount).toList()
      assets.publish(sequence, (videoEnd - videoFragment.first().time) / 1_000_000.0,
        mp4.fragment(sequence++, videoFragment, audioFragment))
      // The key frame at videoCount stays buffered and starts the next fragment.
      videoSamples.subList(0, videoCount).clear()
      audioSamples.subList(0, audioCount).clear()
    }
    try {
    videoCodec.configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    audioCodec.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    videoCodec.start(); audioCodec.start()
    this.videoCodec = videoCodec.name
    this.audioCodec = audioCodec.name
    NativeOutput.capture(true, muteLocal)
    // Baseline for dropped capture frames; any later increase fails the audio branch.
    val baseCaptureDropped = JSONObject(NativeOutput.metrics()).optLong("capture_dropped_frames")
    val started = System.nanoTime()
    val info = MediaCodec.BufferInfo()
    var captureRate = 48_000
    // The -1 values force a reset of capture state on the first audio block.
    var captureEpoch = -1L
    var captureSession = -1L
    var captureBuffer = FloatArray(0)
    // Read position in captured frames, advanced at the capture rate per 48 kHz output frame
    var captureCursor = 0.0
    fun drain(codec: MediaCodec, isVideo: Boolean) {
      while (true) {
        val index = codec.dequeueOutputBuffer(info, 0)
        // Output formats carry the codec-specific data that publish needs before it can start.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          if (isVideo) videoFormat = codec.outputFormat else audioFormat = codec.outputFormat
          continue
        }
        if (index < 0) break
        // Codec config buffers are skipped since that data is taken from the output format.
        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
          val bytes = codec.getOutputBuffer(index)!!.run {
            position(info.offset); limit(info.offset + info.size); ByteArray(info.size).also { get(it) }
          }
          if (isVideo) {
            val sample = LiveMp4.Sample(LiveMp4.avcc(bytes), info.presentationTimeUs, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
            // Timestamps must rise strictly or fragment timing would break, so such an encoder is
            // rejected.
            if (videoSamples.isNotEmpty() && sample.time <= videoSamples.last().time)
              error("AVC timestamps reordered; encoder unsupported")
            videoSamples.add(sample)
          } else {
            // Each AAC output is assumed to cover one 1024-frame input, so its time comes from a
            // counter.
            audioSamples.add(LiveMp4.Sample(bytes, audioTimestamp))
            audioTimestamp += 1024
          }
        }
        codec.releaseOutputBuffer(index, false)
      }
    }
    while (running.get()) {
      val now = (System.nanoTime() - started) / 1000
      elapsedUs = now
      maxVideoBehindUs = max(maxVideoBehindUs, now - frames * 1_000_000 / 20)
      maxAudioBehindUs = max(maxAudioBehindUs, now - audioFrames * 1_000_000 / 48_000)
      val videoDue = frames * 1_000_000 / 20
      // Video goes when its slot is not later than queued audio or, if audio is ahead, not later
      // than now; frames 10 (500,000 µs) with audio at 512,000 and now 520,000 runs video.
      val audioDue = minOf(now, audioFrames * 1_000_000 / 48_000)
      if (videoDue <= audioDue) {
        val input = videoCodec.dequeueInputBuffer(0)
        if (input >= 0) {
        val current = state()
        val metrics = JSONObject(NativeOutput.metrics())
        val unreadFrames = captureBuffer.size / 2 - captureCursor
        // Milliseconds of captured audio not yet sent: the native backlog plus the unread rest of
        // captureBuffer.
        val captureMs = (metrics.optLong("capture_buffered_frames") + unreadFrames.coerceAtLeast(0.0)) * 1_000.0 / metrics.optInt("capture_rate", 48_000)
        val hardware = if (current.status == "playing" && !current.preparing) metrics.optDouble("hardware_latency_ms") else 0.0
        // Shift the drawn position so the picture lines up with the audio still queued for the cast
        val position = if (current.status == "playing" && !current.preparing)
          current.position + (hardware - captureMs) * current.settings.tempo else current.position
        val model = stageModel(current, position.coerceAtLeast(0.0))
        StageCanvas.draw(canvas, paint, model, 640, 360)
        bitmap.getPixels(pixels, 0, 640, 0, 0, 640, 360)
        val image = videoCodec.getInputImage(input) ?: error("Encoder does not provide flexible YUV input")
        try { StageCanvas.writeYuv(image, pixels, 640, 360) } finally { image.close() }
        // Every 40 frames, that is every 2 s, a sync frame is requested so publish finds key
        // frames on time.
        if (frames > 0 && frames % 40 == 0L) videoCodec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
        // 640 × 360 × 3/2 = 345,600 bytes, the size of one YUV420 frame.
        videoCodec.queueInputBuffer(input, 0, 640 * 360 * 3 / 2, frames * 1_000_000 / 20, 0)
        frames++
        }
      }
      if (audioFrames * 1_000_000 / 48_000 <= now) {
        val input = audioCodec.dequeueInputBuffer(0)
        if (input >= 0) {
        val current = state()
        val metrics = JSONObject(NativeOutput.metrics())
        val rate = metrics.optInt("capture_rate", 48_000)
        maxCaptureFrames = max(maxCaptureFrames, metrics.optLong("capture_buffered_frames"))
        val epoch = metrics.optLong("capture_epoch")
        // Any dropped capture frame since start ends encoding.
        check(metrics.optLong("capture_dropped_frames") == baseCaptureDropped) { "Cast PCM consumer fell behind; reconnect" }
        // A new session, rate or epoch discards buffered capture data so stale audio is not mixed
        // in.
        if (current.session != captureSession || rate != captureRate || epoch != captureEpoch) {
          captureBuffer = FloatArray(0); captureSession = current.session; captureEpoch = epoch; captureRate = rate
          captureCursor = 0.0
        }
        val audioPcm = ShortArray(1024 * 2)
        pcmFloat.fill(0f)
        for (frame in 0 until 1024) {
          if (current.status == "playing" && !current.preparing) {
            if (captureCursor >= captureBuffer.size / 2) {
              // Any fractional overshoot carries into the new buffer; an empty read resets the
              // cursor.
              captureCursor = (captureCursor - captureBuffer.size / 2).coerceAtLeast(0.0)
              captureBuffer = NativeOutput.captureRead(4_096)
              if (captureBuffer.isEmpty()) captureCursor = 0.0
            }
            // With no captured data, the frame stays zero and counts as silence.
            if (captureBuffer.isEmpty()) {
              silenceFrames += 1
              continue
            }
            val captureIndex = captureCursor.toInt().coerceAtMost(captureBuffer.size / 2 - 1)
            pcmFloat[frame * 2] = captureBuffer[captureIndex * 2]
            pcmFloat[frame * 2 + 1] = captureBuffer[captureIndex * 2 + 1]
            // Nearest-sample resampling: at 44,100 Hz the cursor advances 0.91875 per output
            // frame, repeating a sample now and then; at 96,000 Hz it skips every other one.
            captureCursor += captureRate / 48_000.0
            continue
          }
          silenceFrames += 1
        }
        // Samples are clamped to [-1, 1] and scaled, so 1.0 becomes 32767.
        for (i in pcmFloat.indices) audioPcm[i] = (pcmFloat[i].coerceIn(-1f, 1f) * 32767).toInt().toShort()
        with(audioCodec.getInputBuffer(input)!!) {
          order(ByteOrder.LITTLE_ENDIAN); clear(); asShortBuffer().put(audioPcm)
        }
        audioCodec.queueInputBuffer(input, 0, 4096, audioFrames * 1_000_000 / 48_000, 0)
        audioFrames += 1024
        }
      }
      drain(videoCodec, true)
      drain(audioCodec, false)
      if (videoSamples.isNotEmpty()) publish()
      // About 6 s of buffered video (120 frames) or 300 audio blocks means publish is not cutting,
      // so encoding fails.
      check(videoSamples.size <= 120 && audioSamples.size <= 300) { "Encoder fragment stalled" }
      // Falling 3 s behind the 20 fps schedule ends encoding.
      if (now - frames * 1_000_000 / 20 >= 3_000_000) error("Video encoder cannot sustain live rate")
      Thread.sleep(2)
    }
    } finally {
      // stop may throw if the codec never started, so only release is unconditional.
      runCatching { videoCodec.stop() }; videoCodec.release()
      runCatching { audioCodec.stop() }; audioCodec.release()
      bitmap.recycle()
    }
  }

  override fun close() {
    running.set(false)
    val current = thread
    // No join when close runs on the encoder thread itself, for example from failed; otherwise it
    // waits at most 3 s and then drops the reference either way.
    if (current != null && current != Thread.currentThread()) current.join(3_000)
    thread = null
  }
}
