/*
 * Renders the decoder's texture as one full-screen quad with a single GL program. The public
 * fields hold the program name and its attribute and uniform locations, and draw() reads them on
 * every call. draw() feeds interleaved vertex data and two matrices, then draws four vertices as a
 * strip. The companion compiles one shader stage, throwing with the info log on failure, and turns
 * any pending GL error into an exception. Every call needs a current GL context on the calling
 * thread.
 */
package video.transcode

import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Draws the decoder's OES texture over the whole current surface. VideoTranscoder.configure()
 * links the program and fills in the handles.
 */
class TextureRenderer {
    var program = 0
    /**
     * Locations inside [program]; draw() binds [program] and then writes to these, so all of them
     * must come from the same linked program.
     */
    var positionHandle = 0
    var textureCoordHandle = 0
    var mvpMatrixHandle = 0
    var stMatrixHandle = 0

    // Triangle strip over the full clip space: x, y, z, u, v per vertex.
    private val vertices = ByteBuffer.allocateDirect(20 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        // Four vertices of five floats each is 20 floats (80 bytes), which makes the 20-byte
        // stride used in draw().
        put(floatArrayOf(
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f
        ))
    }
    /**
     * Set to the identity once and never changed, so the quad's clip-space positions are uploaded
     * unchanged.
     */
    private val mvpMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /**
     * The OES texture stays bound to unit 0 from configure() on, which sTexture samples.
     */
    fun draw(stMatrix: FloatArray) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        // The float buffer's position sets where each attribute starts: positions read floats 0 to
        // 2 and texture coordinates floats 3 and 4 of every 20-byte vertex.
        vertices.position(0)
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 20, vertices)
        GLES20.glEnableVertexAttribArray(positionHandle)
        vertices.position(3)
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 20, vertices)
        GLES20.glEnableVertexAttribArray(textureCoordHandle)
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0)
        // The caller's texture transform is uploaded on every draw, untransposed.
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Any error recorded by the calls above surfaces here as an exception.
        checkGlError("glDrawArrays")
    }

    companion object {
        /**
         * Returns the new shader name; a failed compile deletes the shader before throwing, so the
         * caller gets no half-built shader to clean up.
         */
        fun loadShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            checkGlError("glCreateShader type=$type")
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val compiled = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
            if (compiled[0] == 0) {
                val infoLog = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw IllegalStateException("Could not compile shader $type: $infoLog")
            }
            return shader
        }

        /**
         * Reads only one error flag; further recorded errors are left for later checks.
         */
        fun checkGlError(op: String) {
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) {
                throw IllegalStateException("$op: glError 0x${Integer.toHexString(error)}")
            }
        }
    }
}
