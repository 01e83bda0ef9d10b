package requests

import android.net.Uri
import com.google.common.collect.ImmutableList
import common.ValueBuilder
import rtsp.HeaderSet
import rtsp.PendingRequest
import rtsp.RtspConnection
import rtsp.RtspMessages

/**
 * An RTSP exchange: a number, headers and a payload. A response holds its status, headers and
 * body. A connection's message sender holds the next CSeq and, as payload, the connection; it
 * builds, sends and retries that connection's requests.
 */
class RtspExchange(@JvmField var number: Int, @JvmField val headers: Any?, @JvmField val payload: Any?) {
    private var last: PendingRequest? = null

    /** A request with the next CSeq, the connection's headers, Authorization once known, and extras. */
    fun buildRequest(method: Int, sessionId: String?, extraHeaders: Map<String, String>, uri: Uri): PendingRequest {
        val owner = payload as RtspConnection
        // Credentials stay out of the request line.
        val target = if (uri.userInfo == null) uri else uri.buildUpon().encodedAuthority(uri.encodedAuthority!!.substringAfterLast('@')).build()
        val headers = ValueBuilder(owner.userAgent, sessionId, number++)
        val auth = owner.authInfo
        val credentials = owner.userInfo
        if (auth != null && credentials != null) headers.add("Authorization", auth.authorization(credentials, method, target))
        for ((name, value) in extraHeaders) headers.add(name, value)
        return PendingRequest(method, target, HeaderSet(headers))
    }

    /** Registers the request under its CSeq and writes it. */
    fun send(request: PendingRequest) {
        val owner = payload as RtspConnection
        owner.pendingRequests[Integer.parseInt(request.headers.value("CSeq")!!)] = request
        last = request
        val lines = ImmutableList.builder<String>()
        lines.add(RtspMessages.methodName(request.method) + " " + request.uri + " RTSP/1.0")
        for ((name, values) in request.headers.multimap.map) {
            for (value in values) lines.add("$name: $value")
        }
        owner.messageChannel.send(lines.add("", "").build())
    }

    /** Sends the last request again with a new CSeq and fresh Session and Authorization headers. */
    fun retryLast() {
        val request = checkNotNull(last)
        val extras = LinkedHashMap<String, String>()
        for ((name, values) in request.headers.multimap.map) {
            if (name !in RENEWED) extras[name] = values.last()
        }
        send(buildRequest(request.method, (payload as RtspConnection).sessionId, extras, request.uri))
    }

    private companion object {
        val RENEWED = setOf("CSeq", "User-Agent", "Session", "Authorization")
    }
}
