package rtsp

import errors.ContentParseException
import java.util.regex.Pattern

object SdpParser {
    private val LINE = Pattern.compile("([a-z])=(.*)")

    /**
     * An SDP description as sections: the session first, then one per m= line. A section maps
     * each line's type letter to its value, and each a= attribute's name to its value.
     */
    @JvmStatic
    fun parse(body: String): List<Map<String, String>> {
        val sections = arrayListOf(LinkedHashMap<String, String>())
        for (line in body.split('\n').map { it.trim() }.filter { it.isNotEmpty() }) {
            val matcher = LINE.matcher(line)
            if (!matcher.matches()) throw ContentParseException.createMalformed(null, "Malformed SDP line: $line")
            val type = matcher.group(1)!!
            val value = matcher.group(2)!!
            if (type == "m") sections.add(LinkedHashMap())
            if (type == "a") sections.last()[value.substringBefore(':')] = value.substringAfter(':', "")
            else sections.last()[type] = value
        }
        if (sections[0]["v"] != "0") throw ContentParseException.createMalformed(null, "Not an SDP version 0 description")
        return sections
    }
}
