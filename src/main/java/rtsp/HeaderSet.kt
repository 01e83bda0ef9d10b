package rtsp

import common.ValueBuilder

/** The headers of an RTSP message, read from the builder that collected them. */
class HeaderSet(@JvmField val multimap: ValueBuilder) {

    /** The first value of the header, named in any case, or null. */
    fun value(name: String): String? = multimap.get(canonicalName(name)).firstOrNull()

    companion object {
        private val NAMES = listOf(
            "Accept", "Authorization", "Content-Base", "Content-Length", "Content-Type", "CSeq",
            "Location", "Public", "Range", "RTP-Info", "Session", "Transport", "User-Agent", "WWW-Authenticate",
        )

        /** Header names are case-insensitive: the known ones take their usual spelling. */
        @JvmStatic
        fun canonicalName(name: String): String = NAMES.firstOrNull { it.equals(name, ignoreCase = true) } ?: name
    }
}
