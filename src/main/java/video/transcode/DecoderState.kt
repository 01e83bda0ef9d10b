package video.transcode

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.os.Handler
import android.view.Surface
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * The decoder side: extractor samples in, frames out through the SurfaceTexture's OES texture.
 * VideoTranscoder.configure() sets the fields.
 */
class DecoderState : SurfaceTexture.OnFrameAvailableListener {
    var extractor: MediaExtractor? = null
    var decoder: MediaCodec? = null
    var frameAvailableCallbackHandler: Handler? = null
    var textureId = 0
    var surfaceTexture: SurfaceTexture? = null
    var outputSurface: Surface? = null
    var inputDone = false
    var outputDone = false

    private val bufferInfo = MediaCodec.BufferInfo()
    // One permit per frame the SurfaceTexture reported, taken when the frame is latched.
    private val frameSignal = Semaphore(0)

    /**
     * Queues the next extractor sample, or end of stream once the extractor has none. Returns true
     * if an input buffer was queued.
     */
    fun feedInput(): Boolean {
        if (inputDone) return false
        val decoder = decoder as MediaCodec
        val index = decoder.dequeueInputBuffer(TIMEOUT_US)
        if (index < 0) return false
        val extractor = extractor as MediaExtractor
        val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
        if (size < 0) {
            decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputDone = true
        } else {
            decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
            extractor.advance()
        }
        return true
    }

    /**
     * Returns the next decoder output, its image latched into the texture, or null while there is
     * none (try-again, format or buffers changed) and after end of stream.
     */
    fun pollFrame(): DecodedFrame? {
        if (outputDone) return null
        val decoder = decoder as MediaCodec
        val index = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
        if (index < 0) return null
        val endOfStream = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
        outputDone = endOfStream
        // Only a buffer with data has an image to send to the SurfaceTexture.
        val hasImage = bufferInfo.size > 0
        decoder.releaseOutputBuffer(index, hasImage)
        val matrix = FloatArray(16)
        if (hasImage) {
            if (!frameSignal.tryAcquire(FRAME_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw IllegalStateException("Timed out waiting for a decoded frame")
            }
            val texture = surfaceTexture as SurfaceTexture
            texture.updateTexImage()
            texture.getTransformMatrix(matrix)
        }
        return DecodedFrame(if (hasImage) 1 else 0, matrix, bufferInfo.presentationTimeUs / 1000, endOfStream)
    }

    // Runs on frameAvailableCallbackHandler's thread; the waiting step() latches the frame.
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        frameSignal.release()
    }

    companion object {
        private const val TIMEOUT_US = 1000L
        private const val FRAME_TIMEOUT_MS = 2500L
    }
}
