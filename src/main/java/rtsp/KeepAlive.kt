package rtsp

import android.os.Handler
import android.os.Looper
import com.google.common.collect.ImmutableMap

/** Sends OPTIONS on the session every delayMs, so that the server keeps it open. */
class KeepAlive(private val connection: RtspConnection, private val delayMs: Long) : Runnable {
    @JvmField var started = false
    @JvmField val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    override fun run() {
        val sender = connection.messageSender
        sender.send(sender.buildRequest(4, connection.sessionId, ImmutableMap.of(), connection.uri))
        handler.postDelayed(this, delayMs)
    }
}
