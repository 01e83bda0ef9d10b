package lambdas

import android.util.Log

/**
 * A callback in the shape of DispatchRunnable: the kind picks what is done with the error of a
 * call, null on success. Kind 13 answers JavaScriptChannel.postMessage: a failure is only logged,
 * as the page has nothing to be told.
 */
class DispatchFunction(@JvmField val kind: Int) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        when (kind) {
            13 -> if (error != null) Log.w("JavaScriptChannel", "postMessage failed: ${error.message}", error)
        }
    }
}
