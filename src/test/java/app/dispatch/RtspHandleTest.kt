/*
 * Tests an RTSP connection through its message sender and listener. Requests are written to a byte
 * stream, and responses are fed in as CRLF-split line lists through DispatchRunnable kind 13.
 * Session callbacks are recorded as strings, so tests compare both the exact bytes sent and the
 * order of play starts and errors. The connection's executor runs each task at once, and
 * keep-alive timing is checked by advancing the main looper's clock.
 */
package app.dispatch

import android.net.Uri
import android.os.Looper
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.time.Duration
import listeners.SessionListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pairs.TaggedPair
import playback.Processor
import rtsp.RtspConnection

@RunWith(RobolectricTestRunner::class)
class RtspHandleTest {
    private val out = ByteArrayOutputStream()
    private val events = mutableListOf<String>()
    private val session = object : SessionListener {
        override fun onError(message: String, cause: Throwable?) { events += "$message|${cause?.javaClass?.simpleName}" }
        override fun onPlayStarted(startPositionUs: Long, trackTimings: List<*>) {
            events += "play $startPositionUs " + trackTimings.map { (it as TaggedPair).run { "$tag $first $second" } }
        }
    }

    /**
     * Each task runs on the calling thread, so replies and sends finish before receive() or
     * request() returns.
     */
    private fun connect(uri: String = "rtsp://h/s", output: OutputStream = out) =
        RtspConnection(Uri.parse(uri), "ua", session, session, output) { it.run() }

    /**
     * As the written requests show, method 4 is OPTIONS, 2 is DESCRIBE and 10 is SETUP.
     */
    private fun RtspConnection.request(method: Int, extra: Map<String, String> = ImmutableMap.of()) =
        messageSender.send(messageSender.buildRequest(method, sessionId, extra, uri))

    /**
     * Splitting on CRLF leaves an empty entry for the blank line that ends the headers.
     */
    private fun RtspConnection.receive(text: String) =
        DispatchRunnable(13, listener, ImmutableList.copyOf(text.split("\r\n"))).run()

    /**
     * Returns everything written since the previous call and clears it.
     */
    private fun written() = out.toString().also { out.reset() }
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun setsUpAndPlaysThenKeepsAlive() {
        val c = connect()
        c.request(4)
        assertEquals("OPTIONS rtsp://h/s RTSP/1.0\r\nCSeq: 0\r\nUser-Agent: ua\r\n\r\n", written())
        // Each 200 reply starts the next step: OPTIONS leads to DESCRIBE, DESCRIBE to SETUP, and
        // SETUP to PLAY.
        c.receive("RTSP/1.0 200 OK\r\nCSeq: 0\r\nPublic: DESCRIBE, SETUP, PLAY\r\n\r\n")
        assertTrue(written().startsWith("DESCRIBE rtsp://h/s RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: ua\r\nAccept: application/sdp"))
        c.receive("RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Base: rtsp://h/s/\r\n\r\nv=0\r\ns=x\r\nm=video 0 RTP/AVP 96\r\na=control:trackID=1")
        assertTrue(written().startsWith("SETUP rtsp://h/s/trackID=1 RTSP/1.0\r\nCSeq: 2\r\nUser-Agent: ua\r\nTransport: RTP/AVP/TCP"))
        c.receive("RTSP/1.0 200 OK\r\nCSeq: 2\r\nSession: abc;timeout=30\r\nTransport: RTP/AVP/TCP\r\n\r\n")
        assertEquals("PLAY rtsp://h/s RTSP/1.0\r\nCSeq: 3\r\nUser-Agent: ua\r\nSession: abc\r\nRange: npt=0.000-\r\n\r\n", written())
        // npt=1.5 becomes 1 500 000 µs; RTP-Info gives seq 7 and rtptime 90 for the resolved track
        // URI.
        c.receive("RTSP/1.0 200 OK\r\nCSeq: 3\r\nRange: npt=1.5-\r\nRTP-Info: url=trackID=1;seq=7;rtptime=90\r\n\r\n")
        assertEquals(listOf("play 1500000 [7 rtsp://h/s/trackID=1 90]"), events)
        // One keep-alive, at half the 30 s timeout.
        idle(14_999)
        assertEquals("", written())
        idle(1)
        assertTrue(written().startsWith("OPTIONS rtsp://h/s RTSP/1.0\r\nCSeq: 4\r\nUser-Agent: ua\r\nSession: abc"))
    }

    @Test
    fun serverRequestIsRefusedAndCSeqRaised() {
        val c = connect()
        // The server's CSeq 7 is answered with 405, and the next local CSeq rises from 5 to 8,
        // past the server's value.
        c.messageSender.number = 5
        c.receive("GET_PARAMETER rtsp://h/s RTSP/1.0\r\nCSeq: 7\r\n\r\n")
        assertEquals("RTSP/1.0 405 Method Not Allowed\r\nCSeq: 7\r\nUser-Agent: ua\r\n\r\n", written())
        assertEquals(8, c.messageSender.number)
    }

    @Test
    fun unauthorizedIsRetriedOnce() {
        val c = connect("rtsp://u:p@h/s")
        c.request(2)
        written()
        // Both schemes are offered, and the retry uses Digest with the user info stripped from the
        // uri field.
        c.receive("RTSP/1.0 401 No\r\nCSeq: 0\r\nWWW-Authenticate: Basic realm=\"r\"\r\nWWW-Authenticate: Digest realm=\"r\", nonce=\"n\"\r\n\r\n")
        assertTrue(written().contains("CSeq: 1\r\nUser-Agent: ua\r\nAuthorization: Digest username=\"u\", realm=\"r\", " +
            "nonce=\"n\", uri=\"rtsp://h/s\", response=\"607d88858b86ffea4761dc877df0f9a6\"\r\n"))
        // A second 401 is not retried; it goes to onError with cause u_2.
        c.receive("RTSP/1.0 401 No\r\nCSeq: 1\r\nWWW-Authenticate: Basic realm=\"r\"\r\n\r\n")
        assertEquals(listOf("DESCRIBE 401|u_2"), events)
        // When only Basic is offered, the retry sends Basic credentials.
        connect("rtsp://u:p@h/s").run { request(4); receive("RTSP/1.0 401 No\r\nCSeq: 0\r\nWWW-Authenticate: Basic realm=\"r\"\r\n\r\n") }
        assertTrue(written().contains("CSeq: 1\r\nUser-Agent: ua\r\nAuthorization: Basic dTpw"))
    }

    @Test
    fun statusBranches() {
        val c = connect()
        // Five requests get CSeq 0 to 4 before any reply, so each response below matches its own
        // request.
        c.request(2)
        c.request(10, ImmutableMap.of("Transport", "RTP/AVP;unicast;client_port=5000-5001"))
        c.request(2)
        c.request(4)
        c.request(10, ImmutableMap.of("Transport", "RTP/AVP/TCP"))
        // Kind 10 with this Processor and the listener sets the result to 2.
        assertEquals(2, Processor(setOf(2)).also { DispatchRunnable(10, it, c.listener).run() }.result.get())
        written()
        // The 302 reissues DESCRIBE to the Location, and the user info found there moves into
        // userInfo.
        c.receive("RTSP/1.0 302 Found\r\nCSeq: 0\r\nLocation: rtsp://v:q@other/s\r\n\r\n")
        assertTrue(written().startsWith("DESCRIBE rtsp://other/s RTSP/1.0\r\n"))
        assertEquals(Pair("v", "q"), c.userInfo)
        // A 461 for the UDP SETUP is reported as UdpTransportUnsupportedException.
        c.receive("RTSP/1.0 461 No\r\nCSeq: 1\r\n\r\n")
        c.receive("RTSP/1.0 404 No\r\nCSeq: 2\r\n\r\n")
        // A repeated 404 for CSeq 2 adds no second event.
        c.receive("RTSP/1.0 404 No\r\nCSeq: 2\r\n\r\n")
        // The Public header lacks DESCRIBE, so "DESCRIBE not supported." is reported.
        c.receive("RTSP/1.0 200 OK\r\nCSeq: 3\r\nPublic: OPTIONS, SETUP\r\n\r\n")
        // A SETUP reply without a Session header reports a parse error.
        c.receive("RTSP/1.0 200 OK\r\nCSeq: 4\r\nTransport: RTP/AVP/TCP\r\n\r\n")
        assertEquals(listOf("SETUP 461|UdpTransportUnsupportedException", "DESCRIBE 404|u_2", "DESCRIBE not supported.|null",
            "errors.ContentParseException: Missing mandatory session or transport header|u_2"), events)
        // None of these replies led to a further request.
        assertEquals("", written())
    }

    @Test
    fun sendFailureIsNotRethrownButReported() {
        val c = connect(output = object : OutputStream() { override fun write(b: Int) = throw IOException() })
        c.request(4)
        // The IOException is reported through onError instead of being thrown out of request().
        assertEquals(listOf("Failed to send RTSP message.|IOException"), events)
        // Once the connection is closed, a failing send reports nothing more.
        c.closed = true
        c.request(4)
        assertEquals(1, events.size)
    }
}
