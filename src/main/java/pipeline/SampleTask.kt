package pipeline

import android.util.Log

/**
 * Kind 1: writes the sample into the session's track; the end-of-stream sample, after its data if
 * it has any, stops and releases the muxer.
 */
class SampleTask(val sample: EncodedSample, val session: TranscodeSession, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                if (sample.info.size > 0) {
                    session.muxer.writeSampleData(session.trackIndex, sample.data, sample.info)
                }
                if (sample.endOfStream) {
                    session.muxer.stop()
                    session.muxer.release()
                    Log.i("AlbumPicker", "Muxer stopped at end of stream")
                }
            }
        }
    }
}
