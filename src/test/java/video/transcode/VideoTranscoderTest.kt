/*
 * Robolectric tests for VideoTranscoder, which decodes the video track of a MediaExtractor onto a
 * SurfaceTexture, draws each frame with EGL into the encoder's input surface and hands encoder
 * output to a TranscodeSession's muxer, pacing itself against audio through AvSyncer. Calls run in
 * order: transcoder() builds it over a one-track file, configure() creates the decoder, encoder
 * and EGL state, step() advances one frame, drainEncoder() moves encoder output, and release()
 * frees everything. The shadows neither signal frames nor draw, so the tests call onFrameAvailable
 * and queue encoder input themselves. The extra MediaCodec shadow supplies a real input surface.
 */
package video.transcode

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecInfo.CodecProfileLevel.*
import android.media.MediaCodecInfo.EncoderCapabilities.*
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import pipeline.TranscodeConfig
import pipeline.TranscodeSession
import pipeline.VideoTranscodeListener
import sync.AvSyncer
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

// ShadowMediaCodec leaves the encoder's input surface null; a SurfaceTexture's Surface stands in.
@Implements(MediaCodec::class)
class InputSurfaceShadowMediaCodec : ShadowMediaCodec() {
    /**
     * A Surface over a new SurfaceTexture gives configure a non-null encoder surface for EGL to
     * bind to.
     */
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InputSurfaceShadowMediaCodec::class])
class VideoTranscoderTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Messages passed to the listener's onError, in order.
     */
    private val errors = mutableListOf<String>()
    /**
     * Shared audio and video presentation times, which step waits on and draining advances.
     */
    private val syncer = AvSyncer()
    private val mainHandler = CustomHandler(Looper.getMainLooper())
    /**
     * The same temporary file is registered as the extractor source and then opened as the muxer
     * output.
     */
    private lateinit var out: File
    private lateinit var session: TranscodeSession
    private lateinit var t: VideoTranscoder

    private fun video(width: Int, height: Int, rotation: Int = 0, fps: Int = 30) =
        MediaFormat.createVideoFormat("video/avc", width, height).apply {
            setInteger(MediaFormat.KEY_ROTATION, rotation)
            setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        }

    /**
     * Registers one track with the given format under the out path, opens the muxer there, and
     * wires the listener to collect errors.
     */
    private fun transcoder(format: MediaFormat, maxShortSide: Int = 720, bitrate: Int = 40_000_000): VideoTranscoder {
        out = tmp.newFile()
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(out.path), format, byteArrayOf(1, 2, 3))
        session = TranscodeSession(MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), mainHandler)
        t = VideoTranscoder(MediaExtractor().apply { setDataSource(out.path) }, TranscodeConfig(maxShortSide, bitrate), syncer)
        t.listener = object : VideoTranscodeListener {
            override val session = this@VideoTranscoderTest.session
            override fun onError(message: String) { errors += message }
        }
        t.label = "test"
        return t
    }

    /**
     * Configures, reads the format the encoder was given, then releases, so one test can configure
     * several times.
     */
    private fun configured(format: MediaFormat, maxShortSide: Int = 720, bitrate: Int = 40_000_000): MediaFormat =
        transcoder(format, maxShortSide, bitrate).run { configure(); encoderState.encoder!!.inputFormat.also { release() } }

    /**
     * Registers a single AVC encoder with complexity 0 to 10, the given bitrate modes, bitrates
     * from 1 to 20_000_000, sizes from 96x96 to 4096x2304, surface input, and the given profile
     * and level pairs.
     */
    private fun addEncoder(modes: String, vararg levels: Pair<Int, Int>) {
        val caps = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, "video/avc")
            setString("complexity-range", "0-10")
            setString("feature-bitrate-modes", modes)
            setString("bitrate-range", "1-20000000")
            setString("size-range", "96x96-4096x2304")
        }
        val profileLevels = levels.map { CodecProfileLevel().apply { profile = it.first; level = it.second } }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(caps).setIsEncoder(true)
                .setProfileLevels(profileLevels.toTypedArray()).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)).build())
            .build())
    }

    // The shadow SurfaceTexture never reports frames: report them as the platform does.
    private fun framesArrive(n: Int) = repeat(n) { t.decoderState.onFrameAvailable(t.decoderState.surfaceTexture) }

    // The shadows' GL draws nothing into the encoder's surface: queue what it would output.
    private fun encoded(bytes: ByteArray, ptsUs: Long, flags: Int = 0) {
        val encoder = t.encoderState.encoder!!
        // A timeout of 0 takes a free input buffer at once instead of waiting.
        val index = encoder.dequeueInputBuffer(0)
        encoder.getInputBuffer(index)!!.put(bytes)
        encoder.queueInputBuffer(index, 0, bytes.size, ptsUs, flags)
    }

    /**
     * Wall-clock milliseconds taken by one step, used to measure pacing waits.
     */
    private fun stepMs(): Long = System.nanoTime().let { start -> t.step(); (System.nanoTime() - start) / 1_000_000 }

    @After
    fun releaseTranscoder() {
        // Guarded because a lateinit property throws if it is read before transcoder() has run.
        if (::t.isInitialized) t.release()
    }

    @Test
    fun transcodesVideoTrackIntoSessionMuxer() {
        transcoder(video(1920, 1080)).handler = mainHandler
        t.configure()
        framesArrive(1)
        t.step()
        shadowOf(Looper.getMainLooper()).idle()
        encoded(byteArrayOf(7, 8, 9), 33_366)
        encoded(ByteArray(0), 66_733, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))

        assertTrue(t.decoderState.outputDone)
        assertTrue(t.encoderDone)
        assertEquals(emptyList<String>(), errors)
        assertArrayEquals(byteArrayOf(7, 8, 9), out.readBytes())
    }

    @Test
    fun configureWithoutVideoTrackFails() {
        transcoder(MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 2))
        assertEquals("No video track found in extractor", assertThrows(IllegalStateException::class.java) { t.configure() }.message)
    }

    @Test
    fun encoderSizeFollowsRotationShortSideAndLevelBounds() {
        addEncoder("VBR", AVCProfileHigh to AVCLevel3)
        fun size(format: MediaFormat, maxShortSide: Int) =
            configured(format, maxShortSide).run { getInteger(MediaFormat.KEY_WIDTH) to getInteger(MediaFormat.KEY_HEIGHT) }
        assertEquals(720 to 1280, size(video(2560, 1440, rotation = 90), 720))
        assertEquals(1280 to 720, size(video(1280, 721, rotation = 180), 1080))
        // Level 3 allows 1808 a side: shrunk uniformly and not rounded to even.
        assertEquals(1808 to 1017, size(video(3840, 2160, fps = 60), 2160))
        // Grown to the encoder's own 96x96 minimum.
        assertEquals(96 to 96, size(video(64, 64), 720))
    }

    @Test
    fun profileLevelModeAndBitrateComeFromFirstAvcEncoder() {
        addEncoder("VBR,CBR", AVCProfileBaseline to AVCLevel52, AVCProfileHigh to AVCLevel2, AVCProfileMain to AVCLevel4,
            AVCProfileHigh to AVCLevel31, AVCProfileHigh10 to AVCLevel51, AVCProfileConstrainedHigh to AVCLevel5, AVCProfileHigh to AVCLevel62)
        var format = configured(video(1280, 720), bitrate = 400_000_000)
        assertEquals(listOf(AVCProfileHigh, AVCLevel51, 10, 300_000_000, BITRATE_MODE_VBR), format.ints())

        // Nothing at level 3 or above: 0/0, and the encoder's own range (up to its level 2) bounds the bitrate.
        ShadowMediaCodecList.reset()
        addEncoder("CBR", AVCProfileHigh to AVCLevel2)
        format = configured(video(1280, 720))
        assertEquals(listOf(0, 0, 10, 2_500_000, BITRATE_MODE_CBR), format.ints())
    }

    /**
     * Reads the five keys the encoder format must carry, in the order the tests list the expected
     * values.
     */
    private fun MediaFormat.ints() = listOf("profile", "level", "complexity", "bitrate", "bitrate-mode").map { getInteger(it) }

    @Test
    fun drainHandsFormatSamplesAndEndOfStreamToSession() {
        transcoder(video(1280, 720)).configure()
        encoded(byteArrayOf(1, 2), 33_366)
        encoded(byteArrayOf(3), 66_733, MediaCodec.BUFFER_FLAG_END_OF_STREAM)

        assertTrue(t.drainEncoder())
        assertTrue(t.encoderDone)
        // The end-of-stream sample does not move the pacing PTS.
        assertEquals(33L, syncer.videoPts.get())
        assertFalse(t.drainEncoder())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, session.trackIndex)
        assertArrayEquals(byteArrayOf(1, 2, 3), out.readBytes())
        // Stopped and released at end of stream.
        assertThrows(IllegalStateException::class.java) {
            session.muxer.writeSampleData(0, ByteBuffer.allocate(1), MediaCodec.BufferInfo().apply { set(0, 1, 0, 0) })
        }
    }

    @Test
    fun stepWaitsWhileVideoLeadsAudio() {
        transcoder(video(1280, 720)).configure()
        framesArrive(1)
        syncer.audioPts.set(0)
        syncer.videoPts.set(1_500)
        assertTrue(stepMs() >= 10)
        syncer.videoPts.set(1_000_000)
        assertTrue(stepMs() in 50L..5000L)
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun sourceAbove30FpsIsThinnedTo30FpsSlots() {
        transcoder(video(3840, 2160, fps = 60)).configure()
        t.step()
        val decoder = t.decoderState.decoder!!
        for (ms in longArrayOf(16, 33, 50, 66, 150)) {
            decoder.queueInputBuffer(decoder.dequeueInputBuffer(0), 0, 1, ms * 1000, 0)
        }
        framesArrive(6)
        val slots = (0 until 6).map { t.step(); t.lastTimestamp }
        // 66 is over 20 ms before slot 99: thinned, slot kept. 150 is late: realigned, then +33.
        assertEquals(listOf<Long?>(0, 33, 66, 99, 99, 183), slots)
    }

    @Test
    fun encoderSilentForTenSecondsReportsError() {
        transcoder(video(1280, 720)).handler = mainHandler
        t.configure()
        t.lastOutputTime = SystemClock.elapsedRealtime()
        ShadowSystemClock.advanceBy(Duration.ofMillis(10_001))
        t.step()
        assertEquals(listOf("Video encoder stuck: no output for 10001ms"), errors)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun releaseLeavesNoEglStateTextureProgramOrFrameThread() {
        transcoder(video(1280, 720)).configure()
        val egl = t.eglCore!!
        val frameThread = t.decoderState.frameAvailableCallbackHandler!!.looper.thread
        t.release()
        assertEquals(listOf(EGL14.EGL_NO_DISPLAY, EGL14.EGL_NO_CONTEXT, EGL14.EGL_NO_SURFACE, null),
            listOf(egl.eglDisplay, egl.eglContext, egl.eglSurface, egl.surface))
        assertEquals(0, t.decoderState.textureId)
        assertEquals(0, t.encoderState.renderer!!.program)
        frameThread.join(2_000)
        assertFalse(frameThread.isAlive)
    }
}
