package com.telrania.device

/*
 * Stand-in for what a phone gives the cast code and Robolectric lacks: a Wi-Fi network whose IPv4
 * address is loopback (as ConnectivityManager reports it), and an H.264 and an AAC encoder in
 * MediaCodecList. The encoders run on Robolectric's ShadowMediaCodec; ShadowEncoder (registered in
 * robolectric.properties) adds what an encoder does beyond it: output formats with csd-0/csd-1,
 * key frames at the I-frame interval and on request, and flexible YUV input images. Each output
 * is a digest of its input, not decodable video or audio.
 */

import android.content.Context
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

object CastPhone {
    internal val keyFrame = ThreadLocal.withInitial { false }

    /** Joins the phone to a loopback Wi-Fi network and installs the encoders; returns the network. */
    fun install(context: Context): Network {
        for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)) {
            val video = mime.startsWith("video/")
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }).setIsEncoder(true)
                .apply { if (video) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) }.build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.$mime.encoder").setIsEncoder(true).setCapabilities(capabilities).build())
            ShadowMediaCodec.addEncoder("device.$mime.encoder", ShadowMediaCodec.CodecConfig(if (video) 640 * 360 * 3 / 2 else 4096, 64, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    if (!input.hasRemaining()) return
                    if (video) output.put(byteArrayOf(0, 0, 0, 1, if (keyFrame.get()) 0x65 else 0x41))
                    output.put(MessageDigest.getInstance("SHA-256").apply { update(input) }.digest())
                }

                override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                    if (video) {
                        // Baseline profile (0x42), constraints 0xe0, level 3.0 (0x1e).
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0xe0.toByte(), 0x1e, 0xda.toByte(), 0x02, 0x80.toByte(), 0xbf.toByte())))
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte())))
                    } else {
                        // AudioSpecificConfig: AAC LC, the sample rate's index, the channel count.
                        val rate = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
                            .indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
                        val config = (2 shl 11) or (rate shl 7) or (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) shl 3)
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf((config shr 8).toByte(), config.toByte())))
                    }
                }
            }))
        }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetwork.newInstance(1001)
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(connectivity).setLinkProperties(wifi, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getLoopbackAddress(), 8)) })
        return wifi
    }

    /** A planar YUV 4:2:0 image over [data]: Y, then U, then V, each row-major. */
    class YuvImage(private val data: ByteBuffer, private val width: Int, private val height: Int) : Image() {
        private inner class Part(private val offset: Int, private val size: Int, private val stride: Int) : Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = data.duplicate().apply { position(offset); limit(offset + size) }.slice()
        }
        private val parts = arrayOf<Plane>(Part(0, width * height, width), Part(width * height, width * height / 4, width / 2),
            Part(width * height * 5 / 4, width * height / 4, width / 2))
        override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = parts
        /**
         * Closing frees nothing and the image stays usable, unlike a real Image, whose methods
         * throw IllegalStateException after close.
         */
        override fun close() {}
    }
}

@Implements(MediaCodec::class)
class ShadowEncoder : ShadowMediaCodec() {
    private var frames = 0
    private var sync = false

    /**
     * A video input is a key frame when a sync frame was requested, or when the count of non-empty
     * video inputs is a multiple of I-frame interval times frame rate. For example, an interval of
     * 1 at 30 fps gives frames 0, 30 and 60. A negative interval, which a real encoder takes as a
     * key frame only at the start, is raised to 1 here, so every frame becomes a key frame. A
     * fractional interval such as 0.5 truncates to 0 and has the same result.
     */
    @Implementation override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        val format = inputFormat
        val video = format.getString(MediaFormat.KEY_MIME)!!.startsWith("video/")
        val every = if (video) format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL)!!.toInt() * format.getNumber(MediaFormat.KEY_FRAME_RATE)!!.toInt() else 1
        val key = video && size > 0 && (sync || frames % every.coerceAtLeast(1) == 0)
        if (video && size > 0) { frames++; sync = false }
        CastPhone.keyFrame.set(key)
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, if (key) flags or MediaCodec.BUFFER_FLAG_KEY_FRAME else flags)
    }

    /**
     * Every other key, such as a video bitrate change or a suspend request, is ignored here, while
     * the real MediaCodec applies them.
     */
    @Implementation protected fun setParameters(keys: Array<String>, values: Array<Any>) {
        if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME in keys) sync = true
    }

    @Implementation protected fun getImage(input: Boolean, index: Int): Image? =
        if (!input) null else inputFormat.let { CastPhone.YuvImage(getBuffer(true, index), it.getInteger(MediaFormat.KEY_WIDTH), it.getInteger(MediaFormat.KEY_HEIGHT)) }
}
