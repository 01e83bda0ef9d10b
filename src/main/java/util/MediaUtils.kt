package util

import android.media.MediaExtractor
import android.media.MediaFormat

object MediaUtils {
    /**
     * Index of the first track whose MIME type starts with mimePrefix, or -1.
     */
    fun findTrackIndex(extractor: MediaExtractor, mimePrefix: String): Int {
        for (i in 0 until extractor.trackCount) {
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith(mimePrefix)) return i
        }
        return -1
    }

    fun clamp(value: Long, min: Long, max: Long): Long = NumberUtil.constrainValue(value, min, max)
}
