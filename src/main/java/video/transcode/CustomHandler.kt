package video.transcode

import android.os.Handler
import android.os.Looper
import android.util.Log

class CustomHandler(looper: Looper) : Handler(looper) {
    /**
     * Posts the task to run as soon as possible; a failure to post is logged, not thrown.
     */
    fun postTask(task: Runnable) {
        try {
            post(task)
        } catch (e: Throwable) {
            Log.e("CustomHandler", "postTask failed.", e)
        }
    }
}
