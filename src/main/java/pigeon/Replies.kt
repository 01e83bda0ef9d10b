package pigeon

import callbacks.ResultCallback

object Replies {
    /** Delivers [value] to [callback] as a successful result. */
    @JvmStatic
    fun success(value: Any?, callback: ResultCallback) = callback.onResult(Result.success(value))
}
