package pipeline

import android.media.MediaCodec
import java.nio.ByteBuffer

/**
 * An encoded sample copied out of the codec: data holds only its bytes, from position 0.
 */
class EncodedSample(
    val data: ByteBuffer,
    val info: MediaCodec.BufferInfo,
    val endOfStream: Boolean,
    val trackType: TrackType,
    val presentationTimeMs: Long
) {
    companion object {
        // Sent when the end-of-stream buffer carries no data.
        val END_OF_STREAM = EncodedSample(
            ByteBuffer.allocateDirect(0),
            MediaCodec.BufferInfo().apply { set(0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM) },
            true,
            TrackType.VIDEO,
            0L
        )
    }
}
