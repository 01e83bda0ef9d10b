package logging

import android.util.Log

object LogHelper {
    /** Logs the message followed by the error's own message, with the error, under tag. */
    @JvmStatic
    fun logError(e: Throwable, message: StringBuilder, tag: String) {
        Log.e(tag, message.append(e.message).toString(), e)
    }
}
