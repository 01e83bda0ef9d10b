package errors

import java.io.IOException

/** Content that could not be parsed: a malformed header, range or description. */
class ContentParseException private constructor(message: String, cause: Throwable?) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun createMalformed(cause: Throwable?, message: String) = ContentParseException(message, cause)
    }
}
