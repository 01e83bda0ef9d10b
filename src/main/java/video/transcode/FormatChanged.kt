package video.transcode

import android.media.MediaFormat

/** The encoder's output format, as drainEncoder() hands it to the session. */
class FormatChanged(val format: MediaFormat)
