package rtsp

import android.net.Uri
import androidx.media3.exoplayer.hls.u_2
import com.google.common.collect.ImmutableMap
import java.io.OutputStream
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.Executor
import listeners.SessionListener
import requests.RtspExchange
import support.SharedListener

/**
 * An RTSP client connection: the session's state, the requests waiting for a response by CSeq,
 * the sender that numbers them and the channel that writes them. The host hands in the stream
 * to the server and the executor that writes on it.
 */
class RtspConnection(
    @JvmField var uri: Uri,
    @JvmField val userAgent: String,
    @JvmField val sessionListener: SessionListener,
    @JvmField val playbackListener: SessionListener,
    output: OutputStream,
    executor: Executor,
) {
    @JvmField val listener = SharedListener(this)
    @JvmField val messageChannel = ChannelWriter(this, output, executor)
    @JvmField val messageSender = RtspExchange(0, null, this)
    @JvmField val pendingRequests = HashMap<Int, PendingRequest>()
    /** The described tracks still to set up, in order. */
    @JvmField val setupQueue = ArrayDeque<Uri>()
    @JvmField var userInfo = RtspMessages.parseUserInfo(uri)
    @JvmField var authInfo: RtspMessages.AuthInfo? = null
    @JvmField var authorizationRequested = false
    @JvmField var sessionId: String? = null
    @JvmField var sessionTimeoutMs = 60_000L
    /** -1 before any setup, 0 setting up, 1 ready, 2 playing. */
    @JvmField var state = -1
    @JvmField var keepAliveMonitor: KeepAlive? = null
    /** -9223372036854775807L: no seek pending. */
    @JvmField var pendingSeekPositionUs = -9223372036854775807L
    @Volatile @JvmField var closed = false
    private var tracksSetUp = 0

    /** Sets up the next track over TCP; once none is left, asks to play from the pending seek. */
    fun continueSetup() {
        val track = setupQueue.poll()
        if (track != null) {
            if (state == -1) state = 0
            val transport = "RTP/AVP/TCP;unicast;interleaved=${2 * tracksSetUp}-${2 * tracksSetUp + 1}"
            tracksSetUp++
            messageSender.send(messageSender.buildRequest(10, sessionId, ImmutableMap.of("Transport", transport), track))
        } else {
            val startUs = if (pendingSeekPositionUs == -9223372036854775807L) 0L else pendingSeekPositionUs
            val range = String.format(Locale.US, "npt=%.3f-", startUs / 1_000_000.0)
            messageSender.send(messageSender.buildRequest(6, sessionId, ImmutableMap.of("Range", range), uri))
        }
    }

    companion object {
        @JvmStatic
        fun dispatchError(connection: RtspConnection, error: u_2) =
            connection.sessionListener.onError(error.message ?: error.toString(), error)
    }
}
