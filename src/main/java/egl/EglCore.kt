package egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * EGL display, config and OpenGL ES 2 context. The window surface and the Surface behind it are
 * attached by the caller; until then eglSurface is EGL_NO_SURFACE.
 */
class EglCore(flags: Int) {
    var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    var eglConfig: EGLConfig? = null
    var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT
    var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
    var surface: Surface? = null

    init {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw IllegalStateException("Unable to get EGL14 display")
        }
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw IllegalStateException("Unable to initialize EGL14")
        }
        eglDisplay = display

        // RGBA8888 for ES 2; a recordable config is one a MediaCodec input surface accepts.
        var attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT
        )
        if (flags and FLAG_RECORDABLE != 0) {
            attribs += intArrayOf(EGLExt.EGL_RECORDABLE_ANDROID, 1)
        }
        attribs += EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            throw IllegalStateException("Unable to find an RGBA8888 ES2 EGL config")
        }
        eglConfig = configs[0]

        val contextAttribs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
        checkEglError("eglCreateContext")
    }

    companion object {
        // Only this bit of the flags is read; VideoTranscoder passes 5.
        const val FLAG_RECORDABLE = 0x01

        fun checkEglError(msg: String) {
            val error = EGL14.eglGetError()
            if (error != EGL14.EGL_SUCCESS) {
                throw IllegalStateException("$msg: EGL error: 0x${Integer.toHexString(error)}")
            }
        }
    }
}
