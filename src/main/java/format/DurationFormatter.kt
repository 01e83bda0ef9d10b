package format

import java.util.Locale

object DurationFormatter {
    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour up; partial seconds are dropped. */
    fun format(durationMs: Long): String {
        val seconds = durationMs / 1000
        val hours = seconds / 3600
        val minutes = seconds / 60 % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, seconds % 60)
        }
    }
}
