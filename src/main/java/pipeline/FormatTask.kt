package pipeline

import android.media.MediaFormat
import android.util.Log

/**
 * Kind 1: the encoder's output format adds the video track and starts the muxer.
 */
class FormatTask(val session: TranscodeSession, val format: MediaFormat, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                session.trackIndex = session.muxer.addTrack(format)
                session.muxer.start()
                Log.i("AlbumPicker", "Muxer started with video track ${session.trackIndex}")
            }
        }
    }
}
