package common

import rtsp.HeaderSet

/**
 * Builds a value; in the shape of DispatchRunnable, the kind picks which. Kind 13 builds RTSP
 * headers: canonical names in arrival order, each with its values. Other kinds hold the owner
 * value they are given.
 */
class ValueBuilder(@JvmField val kind: Int, @JvmField val value: Any?) {

    constructor(kind: Int) : this(kind, if (kind == 13) LinkedHashMap<String, MutableList<String>>() else null)

    /** Headers that every message of a connection carries: User-Agent, Session when set, CSeq. */
    constructor(userAgent: String, sessionId: String?, cSeq: Int) : this(13) {
        add("CSeq", cSeq.toString())
        add("User-Agent", userAgent)
        if (sessionId != null) add("Session", sessionId)
    }

    @Suppress("UNCHECKED_CAST")
    val map: MutableMap<String, MutableList<String>>
        get() = value as MutableMap<String, MutableList<String>>

    fun add(name: String, value: String) {
        map.getOrPut(HeaderSet.canonicalName(name)) { ArrayList() }.add(value)
    }

    /** "Name: value" lines. */
    fun addLines(lines: List<String>) {
        for (line in lines) {
            val colon = line.indexOf(':')
            require(colon > 0) { "Malformed header line: $line" }
            add(line.substring(0, colon).trim(), line.substring(colon + 1).trim())
        }
    }

    /** The values of a header, by its canonical name. */
    fun get(name: String): List<String> = map[name] ?: emptyList()
}
