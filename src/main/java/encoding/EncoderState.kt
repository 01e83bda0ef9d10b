package encoding

import android.media.MediaCodec
import android.opengl.EGL14
import android.opengl.EGLExt
import egl.EglCore
import video.transcode.DecodedFrame
import video.transcode.TextureRenderer

/**
 * The encoder side: the H.264 codec, the EGL window surface on its input and the renderer that
 * draws into it. VideoTranscoder.configure() sets the fields; drainEncoder() sets endOfStream.
 */
class EncoderState {
    var encoder: MediaCodec? = null
    var bufferInfo: MediaCodec.BufferInfo? = null
    var eglCore: EglCore? = null
    var renderer: TextureRenderer? = null
    var endOfStream = false

    /**
     * Draws the frame into the encoder's input surface at its presentation time. A frame with
     * flags 0 has nothing to encode and is only consumed. The end-of-stream frame then ends the
     * encoder's input.
     */
    fun renderFrame(frame: DecodedFrame) {
        if (frame.flags != 0) {
            val egl = eglCore as EglCore
            (renderer as TextureRenderer).draw(frame.transformMatrix)
            EGLExt.eglPresentationTimeANDROID(egl.eglDisplay, egl.eglSurface, frame.presentationTimeMs * 1_000_000L)
            EGL14.eglSwapBuffers(egl.eglDisplay, egl.eglSurface)
        }
        if (frame.endOfStream) {
            (encoder as MediaCodec).signalEndOfInputStream()
        }
    }
}
