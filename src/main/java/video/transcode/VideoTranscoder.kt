/*
 * Re-encodes the video track of a MediaExtractor to H.264 with platform codecs: frames are decoded
 * into an OES texture through a SurfaceTexture, then redrawn with OpenGL onto an EGL window
 * surface that wraps the encoder's input Surface. configure() must run first. It picks the track,
 * works out the output size, builds and tunes the encoder format, makes the EGL context current on
 * its calling thread, links the shader program, and creates the texture and the decoder. Each
 * step() call does one round: it throttles against the audio PTS, feeds the decoder, renders one
 * frame and drains the encoder. It then reposts itself through handler until end of stream is
 * forwarded or an error reaches listener. Encoded samples and format changes leave as tasks on the
 * session's customHandler, and the video PTS is published in avSyncer. release() tears everything
 * down again.
 */
package video.transcode

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.meizu.media.ProfileLevelUtils
import egl.EglCore
import encoding.EncoderState
import pipeline.EncodedSample
import pipeline.FormatTask
import pipeline.SampleTask
import pipeline.TrackType
import pipeline.TranscodeConfig
import pipeline.VideoTranscodeListener
import sync.AvSyncer
import util.MediaUtils
import java.nio.ByteBuffer

/**
 * 硬件视频转码器。
 *
 * 架构：
 *   MediaExtractor → MediaCodec Decoder →
 *   SurfaceTexture(OES) → OpenGL 渲染(缩放) →
 *   EGLSurface → MediaCodec Encoder(H.264)
 *
 * OpenGL 管线：
 *   解码输出到 SurfaceTexture 作为外部纹理，
 *   再绘制到挂载在编码器输入 Surface 上的 EGLSurface。
 */
class VideoTranscoder(
    val extractor: MediaExtractor,
    val config: TranscodeConfig,
    val avSyncer: AvSyncer
) {
    /**
     * Index of the extractor's video track; stays -1 until configure() finds one, and configure()
     * throws rather than continue with a negative index.
     */
    var videoTrack = -1

    // 编码
    val encoderState = EncoderState().apply {
        // One BufferInfo is shared by every dequeueOutputBuffer call in drainEncoder(). Its fields
        // are copied into a fresh BufferInfo per sample before the codec buffer is handed back, so
        // the next dequeue may overwrite it.
        bufferInfo = MediaCodec.BufferInfo()
    }

    // 解码
    val decoderState = DecoderState()

    // EOS detection for encoder drain
    var encoderDone = false

    // Time of the last encoder output, used to detect a stuck encoder
    var lastOutputTime = 0L

    // Frame rate adjustment: source above 30fps is down-sampled to ~30fps at encoder input
    var lastTimestamp: Long? = null
    /**
     * Set in configure() when the source format declares KEY_FRAME_RATE above 30; a missing key
     * leaves it false, which turns off the frame-slot logic in step().
     */
    var highFrameRate = false
    /**
     * Where step() reposts itself; while null, a step runs once and schedules nothing.
     */
    var handler: CustomHandler? = null
    /**
     * Must be assigned before drainEncoder() or step() runs: both read listener.session, and
     * step() reports failures through listener.onError.
     */
    lateinit var listener: VideoTranscodeListener
    /**
     * Kept so release() can tear down the EGL display, context and window surface created in
     * configure().
     */
    var eglCore: EglCore? = null
    var label: String? = null

    /**
     * Pulls up to ten results from the encoder, waiting at most 1000 µs for each, and forwards
     * them to the session handler; returns true when at least one format change or sample was
     * forwarded. The loop stops at the first attempt that yields nothing (try-again,
     * buffers-changed, a null buffer, or an empty buffer without end of stream). Once end of
     * stream has been seen, the method returns false at once without touching the codec.
     */
    fun drainEncoder(): Boolean {
        var hasProgress = false
        for (i in 0 until 10) {
            val output: Any? = if (encoderState.endOfStream) {
                null
            } else {
                val encoder = encoderState.encoder as MediaCodec
                val bufferInfo = encoderState.bufferInfo as MediaCodec.BufferInfo
                val index = encoder.dequeueOutputBuffer(bufferInfo, 1000L)
                when {
                    index == MediaCodec.INFO_TRY_AGAIN_LATER -> null
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> FormatChanged(encoder.outputFormat)
                    // Negative status codes other than the two handled above fall to the else
                    // branch and end the loop, so only real buffer indices reach this branch.
                    index != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED && index >= 0 -> {
                        val outputBuffer = encoder.getOutputBuffer(index)
                        if (outputBuffer == null) {
                            // The index is handed back even though nothing can be read, so that
                            // buffer returns to the codec.
                            encoder.releaseOutputBuffer(index, false)
                            null
                        } else {
                            val endOfStream = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            encoderState.endOfStream = endOfStream
                            // A zero-size buffer carries no data: it becomes the shared
                            // END_OF_STREAM sample if flagged, otherwise it is dropped and ends
                            // this drain.
                            val sample: EncodedSample? = if (bufferInfo.size <= 0) {
                                if (!endOfStream) null else EncodedSample.END_OF_STREAM
                            } else {
                                // 复制编码输出，释放输出缓冲区后数据仍然有效
                                outputBuffer.position(bufferInfo.offset)
                                // Together with the position set above, this limit narrows the
                                // view to [offset, offset + size), so put() copies exactly the
                                // encoded payload.
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                val copy = ByteBuffer.allocateDirect(bufferInfo.size)
                                copy.put(outputBuffer)
                                // flip() makes the copy readable from 0 to size, which is why
                                // copyInfo below uses offset 0.
                                copy.flip()
                                val copyInfo = MediaCodec.BufferInfo()
                                copyInfo.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags)
                                // The timestamp goes from microseconds to milliseconds by integer
                                // division, e.g. 1,033,333 µs becomes 1033 ms; this millisecond
                                // value is what later feeds avSyncer.videoPts.
                                EncodedSample(copy, copyInfo, endOfStream, TrackType.VIDEO, copyInfo.presentationTimeUs / 1000)
                            }
                            // Released only after the copy, since the codec may reuse the buffer's
                            // memory once it is handed back; false because encoder output is never
                            // rendered to a surface.
                            encoder.releaseOutputBuffer(index, false)
                            if (encoderState.endOfStream) {
                                Log.i(TAG, "Video encoder drained to end of stream")
                            }
                            if (sample != null) SampleReady(sample) else null
                        }
                    }
                    else -> null
                }
            }
            // A null result ends the loop early; anything else counts as progress.
            val msg = output ?: break
            hasProgress = true
            when (msg) {
                is FormatChanged -> {
                    val format = msg.format
                    Log.i(TAG, "Received video encoder output format: $format")
                    // Posted rather than handled here; the session's customHandler runs the
                    // FormatTask.
                    val session = listener.session
                    session.customHandler.postTask(FormatTask(session, format, 1))
                }
                is SampleReady -> {
                    // Refreshes the stuck-encoder timer that step() checks; only samples count,
                    // not format changes.
                    lastOutputTime = SystemClock.elapsedRealtime()
                    val buffer = msg.sample
                    if (buffer.endOfStream) {
                        encoderDone = true
                    }
                    if (!buffer.endOfStream) {
                        // Publishes the last encoded video PTS in milliseconds for the lead
                        // computation in step(); the end-of-stream marker is skipped, so its
                        // timestamp never reaches avSyncer.
                        avSyncer.videoPts.set(buffer.presentationTimeMs)
                    }
                    val session = listener.session
                    session.customHandler.postTask(SampleTask(buffer, session, 1))
                }
            }
            // Draining stops as soon as end of stream is forwarded; the next step() sees
            // encoderDone and stops rescheduling.
            if (encoderDone) { hasProgress = true; break }
        }
        return hasProgress
    }

    /**
     * 配置解码器+编码器直接管线。
     *
     * 流程：Extractor → MediaCodec Decoder → SurfaceTexture(OES纹理)
     *       → EGL OpenGL 渲染 → EGL Surface(encoder输入)
     *       → HW Encoder
     */
    fun configure() {
        // The track index MediaUtils.findTrackIndex returns for "video/" is the one transcoded; a
        // negative result aborts before any codec or EGL object is created.
        videoTrack = MediaUtils.findTrackIndex(extractor, "video/")
        if (videoTrack < 0) {
            throw IllegalStateException("No video track found in extractor")
        }

        // After selection, reads from this extractor yield this track's samples.
        extractor.selectTrack(videoTrack)

        // 读取源视频格式，计算目标尺寸
        val srcFormat = extractor.getTrackFormat(videoTrack)
        val width = srcFormat.getInteger(MediaFormat.KEY_WIDTH)
        val height = srcFormat.getInteger(MediaFormat.KEY_HEIGHT)
        
        val rotationDegrees = if (srcFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            srcFormat.getInteger(MediaFormat.KEY_ROTATION)
        } else 0
        // A 90 or 270 degree rotation swaps width and height, so the encoder is sized for the
        // displayed orientation; e.g. a 1920x1080 stream with rotation 90 becomes 1080x1920.
        val isRotated = rotationDegrees == 90 || rotationDegrees == 270
        val encoderWidth = if (isRotated) height else width
        val encoderHeight = if (isRotated) width else height
        
        // 短边超过上限时等比缩小，宽高取偶数
        val minSide = Math.min(encoderWidth, encoderHeight)
        val maxShortSide = config.maxShortSide
        val dstWidth: Int
        val dstHeight: Int
        // Example with maxShortSide 720 and 1080x1920: minSide 1080 exceeds 720, scale = 720/1080
        // ≈ 0.6667, giving 720x1280. Masking with 0x7ffffffe clears the lowest bit and the sign
        // bit, rounding a non-negative size down to even, e.g. 853 to 852.
        if (minSide <= maxShortSide) {
            dstWidth = encoderWidth and 0x7ffffffe
            dstHeight = encoderHeight and 0x7ffffffe
        } else {
            val scale = maxShortSide.toFloat() / minSide
            dstWidth = (encoderWidth * scale).toInt() and 0x7ffffffe
            dstHeight = (encoderHeight * scale).toInt() and 0x7ffffffe
        }
        // The encoder format below always asks for 30 fps, so only sources above that need the
        // frame-slot thinning in step().
        highFrameRate = if (srcFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            srcFormat.getInteger(MediaFormat.KEY_FRAME_RATE) > 30
        } else false
        val bitrate = config.bitrate

        // 创建 EGL 核心
        val egl = EglCore(5).also { eglCore = it }
        // Shared with encoderState, while the eglCore field keeps the same object for release().
        encoderState.eglCore = egl

        // 创建编码器
        val encoder = MediaCodec.createEncoderByType("video/avc")
        // Created before its format is known, because the lower-size step below queries this
        // encoder's own codecInfo.
        encoderState.encoder = encoder

        // 编码器格式
        val encoderFormat: MediaFormat? = if (dstWidth != 0 && dstHeight != 0 && bitrate != 0) {
            // A zero width, height or bitrate leaves the format null, which skips all tuning and
            // makes configure() throw further down. Frame rate 30 and a 3 second key-frame
            // interval are fixed, and COLOR_FormatSurface means input arrives through a Surface,
            // not through byte buffers.
            MediaFormat.createVideoFormat("video/avc", dstWidth, dstHeight).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3)
            }
        } else null
        
        if (encoderFormat != null) {
            var matchedCapabilities: MediaCodecInfo.CodecCapabilities? = null
            val codecCount = MediaCodecList.getCodecCount()
            // Takes the first encoder in MediaCodecList order that lists video/avc. Its
            // capabilities drive complexity, profile, level and bitrate mode, and they are looked
            // up independently of the codec createEncoderByType chose.
            for (i in 0 until codecCount) {
                val codecInfo = MediaCodecList.getCodecInfoAt(i)
                if (codecInfo.isEncoder) {
                    val supportedTypes = codecInfo.supportedTypes
                    for (j in supportedTypes.indices) {
                        if (supportedTypes[j].equals("video/avc", ignoreCase = true)) {
                            matchedCapabilities = codecInfo.getCapabilitiesForType("video/avc")
                            break
                        }
                    }
                }
                if (matchedCapabilities != null) break
            }
            
            if (matchedCapabilities != null) {
                val encoderCaps = matchedCapabilities.encoderCapabilities
                if (encoderCaps != null) {
                    val complexityRange = encoderCaps.complexityRange
                    if (complexityRange != null) {
                        // Asks for the highest encoder complexity the range allows.
                        encoderFormat.setInteger(MediaFormat.KEY_COMPLEXITY, complexityRange.upper)
                    }
                }
                
                // Both stay 0 when no entry qualifies, and are then written to the format as 0.
                var highestProfile = 0
                var highestLevel = 0
                
                // Among entries at level 3 or above with a profile no higher than High, the
                // highest profile wins, then the highest level within it, capped at level 5.1.
                // E.g. (Baseline, 4.1), (High, 4.0), (High, 5.2) yields High, with 5.2 capped to
                // 5.1.
                for (profileLevel in matchedCapabilities.profileLevels) {
                    if (profileLevel.level >= MediaCodecInfo.CodecProfileLevel.AVCLevel3) {
                        // 只考虑不高于 High 的 profile
                        if (profileLevel.profile <= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                            if (profileLevel.profile > highestProfile ||
                                (profileLevel.profile == highestProfile && profileLevel.level > highestLevel)
                            ) {
                                highestProfile = profileLevel.profile
                                // 强行限制 level 不超过 5.1 (0x8000)
                                highestLevel = Math.min(profileLevel.level, MediaCodecInfo.CodecProfileLevel.AVCLevel51)
                            }
                        }
                    }
                }

                encoderFormat.setInteger(MediaFormat.KEY_PROFILE, highestProfile)
                encoderFormat.setInteger(MediaFormat.KEY_LEVEL, highestLevel)

                val encoderCapabilities = matchedCapabilities.encoderCapabilities
                if (encoderCapabilities != null) {
                    // VBR is preferred and CBR is the fallback; if neither is reported, no bitrate
                    // mode is set and the codec default applies.
                    if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                        encoderFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                    } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                        encoderFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
                    }
                }
            }

            // The pair from ProfileLevelUtils.getProfileLevel is passed as profile and level to
            // createFromProfileLevel. When the platform has no capabilities for that pair it
            // returns null, and the enumerated encoder capabilities are used instead.
            val ability = ProfileLevelUtils.getProfileLevel(encoderFormat)
            var modifyCapabilities = MediaCodecInfo.CodecCapabilities.createFromProfileLevel("video/avc", ability.first, ability.second)
            if (modifyCapabilities == null) {
                modifyCapabilities = matchedCapabilities
            }
            
            if (modifyCapabilities != null) {
                val videoCaps = modifyCapabilities.videoCapabilities
                if (videoCaps != null) {
                    val bitrateRange = videoCaps.bitrateRange
                    val srcBitrate = encoderFormat.getInteger(MediaFormat.KEY_BIT_RATE)
                    // Range.clamp pulls the requested bitrate into the supported range; e.g. a 60
                    // Mbps request against a 40 Mbps upper bound is rewritten to 40 Mbps, while an
                    // in-range value is left untouched.
                    val clamp = bitrateRange.clamp(srcBitrate)
                    Log.i(TAG, String.format("bitrateRange=(%d, %d), bitrate=%d, clampBitrate=%d", bitrateRange.lower, bitrateRange.upper, srcBitrate, clamp))
                    if (srcBitrate != clamp) {
                        encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, clamp)
                    }
                }
            }

            // Profile and level are read again after the bitrate clamp; the upper-size, lower-size
            // and alignment checks below all use capabilities built from this pair.
            val clampedAbility = ProfileLevelUtils.getProfileLevel(encoderFormat)
            val upperCaps = MediaCodecInfo.CodecCapabilities.createFromProfileLevel("video/avc", clampedAbility.first, clampedAbility.second)
            if (upperCaps != null) {
                val videoCaps = upperCaps.videoCapabilities
                if (videoCaps != null) {
                    val widthRange = videoCaps.supportedWidths
                    val heightRange = videoCaps.supportedHeights
                    if (widthRange != null && heightRange != null) {
                        var upperW = widthRange.upper
                        var upperH = heightRange.upper
                        val fmtW = encoderFormat.getInteger(MediaFormat.KEY_WIDTH)
                        val fmtH = encoderFormat.getInteger(MediaFormat.KEY_HEIGHT)
                        
                        // The upper bounds are swapped when their orientation differs from the
                        // frame's, so a portrait frame is compared with portrait limits.
                        if ((fmtW > fmtH && upperW < upperH) || (fmtW < fmtH && upperW > upperH)) {
                            val tmp = upperW
                            upperW = upperH
                            upperH = tmp
                        }
                        
                        if (upperW < fmtW || upperH < fmtH) {
                            // Shrinks by the tighter ratio, keeping aspect: 2560x1440 against
                            // 1920x1088 gives min(0.75, 0.756) = 0.75, so 1920x1080. Results are
                            // truncated, not rounded to even.
                            val s = Math.min(upperW.toFloat() / fmtW, upperH.toFloat() / fmtH)
                            val newW = (s * fmtW).toInt()
                            val newH = (s * fmtH).toInt()
                            encoderFormat.setInteger(MediaFormat.KEY_WIDTH, newW)
                            encoderFormat.setInteger(MediaFormat.KEY_HEIGHT, newH)
                            Log.i(TAG, String.format("updateMediaFormatToUpperSize: srcWidth=%d, srcHeight=%d, upperW=%d, upperH=%d", fmtW, fmtH, upperW, upperH))
                        }
                    }
                }
            }

            val lowerCaps = MediaCodecInfo.CodecCapabilities.createFromProfileLevel("video/avc", clampedAbility.first, clampedAbility.second)
            if (lowerCaps != null) {
                val videoCaps = lowerCaps.videoCapabilities
                if (videoCaps != null) {
                    val widthRange = videoCaps.supportedWidths
                    val heightRange = videoCaps.supportedHeights
                    if (widthRange != null && heightRange != null) {
                        val lowerW = widthRange.lower
                        val lowerH = heightRange.lower
                        
                        val supportedCaps = encoder.codecInfo.getCapabilitiesForType("video/avc")
                        val supportedVideoCaps = supportedCaps?.videoCapabilities
                        // Per axis, the minimum is the larger of the profile-level lower bound and
                        // the chosen encoder's own lower bound.
                        var minW = lowerW
                        var minH = lowerH
                        if (supportedVideoCaps != null) {
                            val encoderWidths = supportedVideoCaps.supportedWidths
                            val encoderHeights = supportedVideoCaps.supportedHeights
                            if (encoderWidths != null && encoderHeights != null) {
                                minW = Math.max(lowerW, encoderWidths.lower)
                                minH = Math.max(lowerH, encoderHeights.lower)
                            }
                        }
                        
                        if (minW >= 0 && minH >= 0) {
                            val fmtW = encoderFormat.getInteger(MediaFormat.KEY_WIDTH)
                            val fmtH = encoderFormat.getInteger(MediaFormat.KEY_HEIGHT)
                            if (minW > fmtW || minH > fmtH) {
                                // Grows by the larger ratio so both minimums are met: 120x48
                                // against a 96x96 minimum gives max(0.8, 2.0) = 2.0, so 240x96.
                                val s = Math.max(minW.toFloat() / fmtW, minH.toFloat() / fmtH)
                                val newW = (s * fmtW).toInt()
                                val newH = (s * fmtH).toInt()
                                encoderFormat.setInteger(MediaFormat.KEY_WIDTH, newW)
                                encoderFormat.setInteger(MediaFormat.KEY_HEIGHT, newH)
                                Log.i(TAG, String.format("updateMediaFormatToLowerSize: lowerW=%d, lowerH=%d", minW, minH))
                            }
                        }
                    }
                }
            }

            val alignCaps = MediaCodecInfo.CodecCapabilities.createFromProfileLevel("video/avc", clampedAbility.first, clampedAbility.second)
            if (alignCaps != null) {
                val videoCaps = alignCaps.videoCapabilities
                if (videoCaps != null) {
                    val widthAlign = videoCaps.widthAlignment
                    val heightAlign = videoCaps.heightAlignment
                    Log.i(TAG, String.format("widthAlignment=%d, heightAlignment=%d", widthAlign, heightAlign))
                    // Alignment applies only when both alignments are even and at least 2; each
                    // side is rounded down to a multiple, e.g. 1918 with alignment 16 becomes
                    // 1904.
                    if (widthAlign >= 2 && heightAlign >= 2 && widthAlign % 2 == 0 && heightAlign % 2 == 0) {
                        val fmtW = encoderFormat.getInteger(MediaFormat.KEY_WIDTH)
                        val fmtH = encoderFormat.getInteger(MediaFormat.KEY_HEIGHT)
                        val fixW = (fmtW / widthAlign) * widthAlign
                        val fixH = (fmtH / heightAlign) * heightAlign
                        if (fmtW != fixW || fmtH != fixH) {
                            encoderFormat.setInteger(MediaFormat.KEY_WIDTH, fixW)
                            encoderFormat.setInteger(MediaFormat.KEY_HEIGHT, fixH)
                            Log.i(TAG, String.format("updateMediaFormatWithAlignment: srcSize=(%d x %d), fixSize=(%d x %d), widthAlignment=%d, heightAlignment=%d", fmtW, fmtH, fixW, fixH, widthAlign, heightAlign))
                        }
                    }
                }
            }

        }

        // A null format gets here only when dimensions or bitrate were zero; at that point the
        // encoder and EglCore already exist but nothing is configured.
        if (encoderFormat == null) {
            throw IllegalStateException("MediaFormatBuilder.build() returned null")
        }

        // configure() must precede createInputSurface(), which in turn must precede start().
        encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        
        // 创建编码器输入 Surface 并挂载 OpenGL EGL Surface
        val encoderInputSurface = encoder.createInputSurface()
        // Guards against attaching a second window surface to the same EglCore.
        if (egl.eglSurface != EGL14.EGL_NO_SURFACE) {
            throw IllegalStateException("WindowSurface already attached")
        }
        egl.surface = encoderInputSurface
        val surfaceAttribs = intArrayOf(EGL14.EGL_NONE)
        // The window surface wraps the encoder's input Surface, so whatever is drawn and swapped
        // into it becomes encoder input.
        egl.eglSurface = EGL14.eglCreateWindowSurface(egl.eglDisplay, egl.eglConfig, encoderInputSurface, surfaceAttribs, 0)
        EglCore.checkEglError("eglCreateWindowSurface")
        val display = egl.eglDisplay
        val windowSurface = egl.eglSurface
        // Makes the context current on this thread; the GL calls that follow, including the
        // texture for the SurfaceTexture, act on this context.
        val madeCurrent = EGL14.eglMakeCurrent(display, windowSurface, windowSurface, egl.eglContext)
        EglCore.checkEglError("eglMakeCurrent")
        if (!madeCurrent) {
            throw IllegalStateException("eglMakeCurrent failed")
        }

        // 创建 GL 渲染器（将解码纹理渲染到编码 Surface 上）
        val renderer = TextureRenderer()
        // uMVPMatrix transforms positions and uSTMatrix transforms texture coordinates; the
        // fragment shader samples through samplerExternalOES, which the decoder's OES texture
        // requires.
        val vertexShader = TextureRenderer.loadShader(
            GLES20.GL_VERTEX_SHADER,
            "\n            uniform mat4 uMVPMatrix;\n            uniform mat4 uSTMatrix;\n            attribute vec4 aPosition;\n            attribute vec4 aTextureCoord;\n            varying vec2 vTextureCoord;\n            void main() {\n                gl_Position = uMVPMatrix * aPosition;\n                vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n            }\n        "
        )
        val fragmentShader = TextureRenderer.loadShader(
            GLES20.GL_FRAGMENT_SHADER,
            "\n            #extension GL_OES_EGL_image_external : require\n            precision mediump float;\n            varying vec2 vTextureCoord;\n            uniform samplerExternalOES sTexture;\n            void main() {\n                gl_FragColor = texture2D(sTexture, vTextureCoord);\n            }\n        "
        )
        val program = GLES20.glCreateProgram()
        TextureRenderer.checkGlError("glCreateProgram")
        GLES20.glAttachShader(program, vertexShader)
        TextureRenderer.checkGlError("glAttachShader vertex")
        GLES20.glAttachShader(program, fragmentShader)
        TextureRenderer.checkGlError("glAttachShader fragment")
        GLES20.glLinkProgram(program)
        // Shaders are deleted right after linking; the program keeps them attached until it is
        // itself deleted, so only the program handle needs cleanup in release().
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
        // On link failure the info log is read before the program is deleted, then thrown; the
        // encoder is configured but not yet started at that point.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            val infoLog = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw IllegalStateException("Could not link program: $infoLog")
        }
        renderer.program = program
        // Attribute and uniform locations are looked up once here and stored on the renderer.
        renderer.positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        renderer.textureCoordHandle = GLES20.glGetAttribLocation(renderer.program, "aTextureCoord")
        renderer.mvpMatrixHandle = GLES20.glGetUniformLocation(renderer.program, "uMVPMatrix")
        renderer.stMatrixHandle = GLES20.glGetUniformLocation(renderer.program, "uSTMatrix")
        encoderState.renderer = renderer

        // 启动编码器
        encoder.start()

        // 初始化解码器
        decoderState.extractor = extractor
        // Frame-available callbacks run on this separate looper thread, so they can arrive while
        // the transcoding thread is busy; release() quits this looper.
        val controlThread = HandlerThread("FrameCallback")
        controlThread.start()
        decoderState.frameAvailableCallbackHandler = Handler(controlThread.looper)

        // 创建解码输出用的 OES 外部纹理
        val textures = IntArray(1)
        // The OES texture is generated while the EGL context is current; linear filtering smooths
        // the rescaling, and clamp-to-edge keeps edge samples from wrapping around.
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        decoderState.textureId = textures[0]
        val surfaceTexture = SurfaceTexture(decoderState.textureId)
        // decoderState itself is the listener, notified on the FrameCallback handler.
        surfaceTexture.setOnFrameAvailableListener(decoderState, decoderState.frameAvailableCallbackHandler)
        decoderState.surfaceTexture = surfaceTexture
        // Passing this Surface to decoder.configure makes decoded frames land in the OES texture
        // instead of in byte buffers.
        decoderState.outputSurface = Surface(surfaceTexture)

        // The format is fetched again and passed unchanged to the decoder; a format without a MIME
        // type aborts before any decoder exists.
        val sourceFormat = extractor.getTrackFormat(videoTrack)
        val sourceMime = sourceFormat.getString(MediaFormat.KEY_MIME)
            ?: throw IllegalStateException("Source video has no MIME type")
        val decoder = MediaCodec.createDecoderByType(sourceMime)
        decoder.configure(sourceFormat, decoderState.outputSurface, null, 0)
        decoder.start()
        // Stored only after start(), so a failing configure or start leaves decoderState.decoder
        // null and release() skips it.
        decoderState.decoder = decoder

        Log.i(TAG, "Start decoding video: sourceMime=$sourceMime")
    }

    /**
     * 单步驱动转码，结束时通过 handler 调度下一步。
     *
     * 工作流:
     *  1. 检查 encoderDone 退出
     *  2. 调用 decoderState.feedInput() 向解码器送入数据
     *  3. 取出解码帧执行渲染 + 编码 (OpenGL)
     *  4. 调用 drainEncoder() 提取编码输出并交付
     *  5. 调度下一步
     */
    fun step() {
        try {
            // Once the end-of-stream sample has been forwarded, the step returns without
            // rescheduling, which ends the loop.
            if (encoderDone) {
                Log.i(TAG, "Video transcoding completed")
                return
            }

            // EOS 防护：视频编码器超过 10 秒无输出视为卡死
            if (lastOutputTime != 0L) {
                // lastOutputTime stays 0 until the first encoded sample, so a slow start is never
                // treated as stuck. After that, more than 10,000 ms without a sample throws into
                // the catch below and reaches listener.onError.
                val idleMs = SystemClock.elapsedRealtime() - lastOutputTime
                if (idleMs > 10_000L) {
                    throw IllegalStateException("Video encoder stuck: no output for ${idleMs}ms")
                }
            }

            // AV 同步：读取视频编码器与音频已输出的 PTS 做差。
            // 当视频领先音频时，sleep 让 Audio 追上；当差 ≤ 500ms 时全速处理。
            val videoPts = avSyncer.videoPts.get()
            val audioPts = avSyncer.audioPts.get()
            // Either PTS at Long.MIN_VALUE disables throttling. Otherwise a lead over 500 ms
            // sleeps (lead - 500) / 100 ms, passed to MediaUtils.clamp with bounds 1 and 50: a
            // 1,500 ms lead sleeps 10 ms, and a 600 ms lead sleeps 1 ms.
            val sleepMs = if (videoPts != Long.MIN_VALUE && audioPts != Long.MIN_VALUE) {
                val lead = videoPts - audioPts
                if (lead > 500L) {
                    MediaUtils.clamp((lead - 500L) / 100L, 1L, 50L)
                } else 0L
            } else 0L
            if (sleepMs > 0) {
                try {
                    // An interruption during the sleep is swallowed and the step continues.
                    Thread.sleep(sleepMs)
                } catch (e: Throwable) { }
            }

            // 1. 处理渲染编码
            var decoderHasProgress = decoderState.feedInput()
            
            // A non-null frame is always rendered and counts as progress, just like decoder input
            // progress from feedInput().
            var frameInfo = decoderState.pollFrame()
            if (frameInfo != null) {
                // 高帧率源视频降采样到约 30fps：
                // 早于下一个 30fps 时间槽 20ms 以上的帧，flags 置 0
                if (frameInfo.flags != 0 && highFrameRate) {
                    // Each kept frame advances lastTimestamp by one 33 ms slot, and the first
                    // frame only sets the slot. For frames at 0, 16, 33, 50 and 66 ms, the slot
                    // goes 0, 33, 66, 99. The 66 ms frame lies 33 ms before slot 99 (diff -33), so
                    // it is rewritten with flags 0 and the slot stays 99.
                    val originalPts = frameInfo.presentationTimeMs
                    val lastPts = lastTimestamp
                    if (lastPts == null) {
                        lastTimestamp = originalPts
                    } else {
                        val diffMs = (originalPts - lastPts).toDouble()
                        if (diffMs < -20.0) {
                            frameInfo = DecodedFrame(0, frameInfo.transformMatrix, frameInfo.presentationTimeMs, frameInfo.endOfStream)
                        } else {
                            // 间隙超过容忍阈值时以当前帧重新对齐时间槽
                            if (diffMs > 20.0) {
                                // A gap of more than 20 ms re-anchors the slot at this frame
                                // before stepping, e.g. slot 33 and a frame at 100 ms give 133.
                                lastTimestamp = originalPts
                            }
                            lastTimestamp = lastTimestamp!! + Math.round(1000.0 / 30.0)
                        }
                    }
                }
                // Every polled frame goes to renderFrame, including those rewritten with flags 0;
                // the frame-rate logic changes only the flags.
                encoderState.renderFrame(frameInfo)
                decoderHasProgress = true
            }

            // 3. 提取编码输出并分发
            val encoderHasProgress = drainEncoder()

            // 渐进延迟 — 根据是否有输出动态调整延迟
            if (!encoderHasProgress && !decoderHasProgress) {
                // With no progress on either side, the next step waits 1 ms instead of spinning. A
                // failure to post is only logged, which leaves the loop unscheduled.
                val delayedHandler: Handler? = handler
                if (delayedHandler != null) {
                    val task = TranscoderTask(this, 1)
                    try {
                        delayedHandler.postDelayed(task, 1L)
                    } catch (e: Throwable) {
                        Log.e("CustomHandler", "postDelayedTask failed.", e)
                    }
                }
            } else {
                // 正常处理，立即提交下一个 step
                handler?.postTask(TranscoderTask(this, 2))
            }
        } catch (t: Throwable) {
            // Any failure in the step, including the stuck-encoder check, is reported through
            // listener.onError, and no further step is scheduled.
            val msg = t.message ?: "Unknown error"
            Log.e(TAG, "Video transcoding failed: $msg")
            listener.onError(msg)
        }
    }

    /**
     * The decoder stops before its Surface and SurfaceTexture are released, and the encoder stops
     * before the EGL surface wrapping its input Surface is destroyed. GL objects are deleted
     * before the context, so they need the EGL context still current on the calling thread. Codec
     * stop and release errors are swallowed, so one failing codec does not block the rest.
     */
    fun release() {
        // 清理 Decoder
        decoderState.decoder?.let { decoder ->
            try { decoder.stop() } catch (ignore: Throwable) { }
            try { decoder.release() } catch (ignore: Throwable) { }
        }
        decoderState.outputSurface?.release()
        decoderState.surfaceTexture?.release()
        // textureId and program are zeroed after deletion, so a repeated release() skips those GL
        // calls.
        if (decoderState.textureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(decoderState.textureId), 0)
            decoderState.textureId = 0
        }
        // quitSafely lets frame callbacks already queued on the FrameCallback thread finish before
        // its looper ends.
        decoderState.frameAvailableCallbackHandler?.looper?.quitSafely()

        // 清理 Encoder
        encoderState.encoder?.let { encoder ->
            try { encoder.stop() } catch (ignore: Throwable) { }
            try { encoder.release() } catch (ignore: Throwable) { }
        }
        encoderState.renderer?.let { glRenderer ->
            if (glRenderer.program != 0) {
                GLES20.glDeleteProgram(glRenderer.program)
                glRenderer.program = 0
            }
        }

        // 清理 EGL Context
        eglCore?.let { egl ->
            if (egl.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                // Unbinds the context first so the surface and context can be destroyed, then
                // eglReleaseThread and eglTerminate free this thread's and the display's EGL
                // state.
                EGL14.eglMakeCurrent(egl.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                if (egl.eglSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(egl.eglDisplay, egl.eglSurface)
                }
                if (egl.eglContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(egl.eglDisplay, egl.eglContext)
                }
                EGL14.eglReleaseThread()
                EGL14.eglTerminate(egl.eglDisplay)
            }
            // The fields are reset even when the display was already gone, so a second release()
            // does no EGL work.
            egl.eglDisplay = EGL14.EGL_NO_DISPLAY
            egl.eglContext = EGL14.EGL_NO_CONTEXT
            egl.eglSurface = EGL14.EGL_NO_SURFACE
            // The encoder input Surface is released last, after the EGL surface built on it is
            // gone.
            egl.surface?.release()
            egl.surface = null
        }

        // 清理 Extractor
        try { extractor.release() } catch (ignore: Throwable) { }
    }

    companion object {
        private const val TAG = "AlbumPicker"
    }
}
