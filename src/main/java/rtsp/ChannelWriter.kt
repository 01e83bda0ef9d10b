package rtsp

import app.dispatch.DispatchRunnable
import com.google.common.base.Joiner
import com.google.common.collect.ImmutableList
import java.io.OutputStream
import java.util.concurrent.Executor

/** Writes a connection's messages to the server's stream on the executor. */
class ChannelWriter(@JvmField val channel: RtspConnection, @JvmField val output: OutputStream, private val executor: Executor) {

    /** The lines are joined with CRLF; a send task (DispatchRunnable kind 14) writes the bytes. */
    fun send(lines: ImmutableList<String>) {
        val bytes = Joiner.on(RtspMessages.LINE_SEPARATOR).join(lines).toByteArray(Charsets.UTF_8)
        executor.execute(DispatchRunnable(this, bytes, lines))
    }
}
