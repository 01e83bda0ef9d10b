package support

import android.net.Uri
import pairs.TaggedPair
import rtsp.HeaderSet
import rtsp.RtspConnection
import rtsp.RtspMessages

/** Listens to one RTSP connection's responses: it sets up the described tracks and follows PAUSE. */
class SharedListener(@JvmField val client: RtspConnection) {

    /** first: the DESCRIBE response's headers; second: its SDP sections, as SdpParser gives them. */
    fun onDescribeResponse(response: TaggedPair) {
        val headers = response.first as HeaderSet
        // Track controls are relative to Content-Base when the server gives one.
        val base = headers.value("Content-Base")?.let { Uri.parse(it) } ?: client.uri
        for (media in (response.second as List<*>).drop(1)) {
            // A track without a control attribute is set up at the base URI.
            val control = (media as Map<*, *>)["control"] as String? ?: "*"
            client.setupQueue.add(RtspMessages.resolve(base, control))
        }
        client.continueSetup()
    }

    /** A message could not be written while the connection was open: the session is told. */
    fun onSendingFailed(error: Exception) = client.sessionListener.onError("Failed to send RTSP message.", error)

    /** A paused session is ready to play again. */
    fun onPauseResponse() {
        client.state = 1
    }
}
