package text

import com.google.common.base.Joiner

/** Joins lines with the separator it is given. */
class LineJoiner(private val separator: String) {
    fun join(lines: List<String>): String = Joiner.on(separator).join(lines)
}
