package pipeline

import android.media.MediaMuxer
import video.transcode.CustomHandler

/**
 * Writes the encoded video track into muxer. FormatTask and SampleTask run on customHandler, so
 * the muxer is only used from its thread.
 */
class TranscodeSession(val muxer: MediaMuxer, val customHandler: CustomHandler) {
    var trackIndex = -1
}
