package video.transcode

/**
 * A decoder output latched into the OES texture. flags is 1 when the texture holds a new image to
 * encode and 0 when there is none, or when step() thins the frame out.
 */
class DecodedFrame(
    val flags: Int,
    val transformMatrix: FloatArray,
    val presentationTimeMs: Long,
    val endOfStream: Boolean
)
