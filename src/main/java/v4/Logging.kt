package v4

import android.os.Build

/**
 * Logging under the transport runtime's tags. The runtime's own Logging keeps its tag builder
 * private, so it is given here; the messages are handed on to the runtime's Logging.
 */
object Logging {
    private const val LOG_PREFIX = "TRuntime."

    /** The prefixed tag; cut to 23 characters below API 26, where longer tags are refused. */
    @JvmStatic
    fun getTag(tag: String): String {
        val full = LOG_PREFIX + tag
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && full.length > 23) full.substring(0, 23) else full
    }

    @JvmStatic
    fun d(tag: String, message: String, arg: Any?) =
        com.google.android.datatransport.runtime.logging.Logging.d(tag, message, arg)

    @JvmStatic
    fun e(tag: String, message: String, e: Throwable) =
        com.google.android.datatransport.runtime.logging.Logging.e(tag, message, e)
}
