package rtsp

import errors.ContentParseException
import java.util.regex.Pattern

/** Where a session plays from, in ms of normal play time. */
class SessionTiming(@JvmField val startTimeMs: Long) {
    companion object {
        @JvmField val DEFAULT = SessionTiming(0)
        private val NPT = Pattern.compile("npt=(now|[\\d.]+)-([\\d.]*)")

        /** A Range header such as "npt=10.5-" or "npt=now-"; "now" counts as 0. */
        @JvmStatic
        fun parse(range: String): SessionTiming {
            val matcher = NPT.matcher(range.replace(" ", ""))
            if (!matcher.matches()) throw ContentParseException.createMalformed(null, "Unsupported range: $range")
            val start = matcher.group(1)!!
            return SessionTiming(if (start == "now") 0 else (start.toDouble() * 1000).toLong())
        }
    }
}
