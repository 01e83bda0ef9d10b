package rtsp

import android.net.Uri
import com.google.common.io.BaseEncoding
import errors.ContentParseException
import java.security.MessageDigest
import java.util.regex.Pattern

object RtspMessages {
    @JvmField val STATUS_LINE_PATTERN: Pattern = Pattern.compile("RTSP/1\\.0 (\\d+)(?: .*)?")
    @JvmField val REQUEST_LINE_PATTERN: Pattern = Pattern.compile("([A-Z_]+) (\\S+) RTSP/1\\.0")
    const val LINE_SEPARATOR = "\r\n"

    // Method numbers follow the names in alphabetical order, from 1.
    private val METHODS = listOf(
        "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY", "PLAY_NOTIFY",
        "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN",
    )
    private val AUTHENTICATE = Pattern.compile("(?i)(Basic|Digest)\\s+(.*)")
    private val AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"")

    @JvmStatic
    fun methodName(method: Int): String = METHODS[method - 1]

    @JvmStatic
    fun parseMethod(name: String): Int {
        val index = METHODS.indexOf(name)
        require(index >= 0) { "Unknown RTSP method: $name" }
        return index + 1
    }

    /** The methods a Public header lists; names this client does not know are left out. */
    @JvmStatic
    fun parsePublicHeader(value: String?): List<Int> =
        value?.split(',')?.map { METHODS.indexOf(it.trim()) + 1 }?.filter { it > 0 } ?: emptyList()

    /** The user name and password in the URI, or null when it has none. */
    @JvmStatic
    fun parseUserInfo(uri: Uri): Pair<String, String>? {
        val info = uri.userInfo ?: return null
        return Pair(info.substringBefore(':'), info.substringAfter(':', ""))
    }

    /** A WWW-Authenticate header: scheme 1 Basic, 2 Digest, with their realm, nonce and opaque. */
    @JvmStatic
    fun parseAuthentication(header: String): AuthInfo {
        val matcher = AUTHENTICATE.matcher(header.trim())
        if (!matcher.matches()) throw ContentParseException.createMalformed(null, "Unsupported WWW-Authenticate: $header")
        val params = HashMap<String, String>()
        val param = AUTH_PARAM.matcher(matcher.group(2)!!)
        while (param.find()) params[param.group(1)!!.lowercase()] = param.group(2)!!
        val digest = matcher.group(1).equals("Digest", ignoreCase = true)
        if (digest && params["nonce"] == null) throw ContentParseException.createMalformed(null, "Digest without nonce: $header")
        return AuthInfo(if (digest) 2 else 1, params["realm"] ?: "", params["nonce"] ?: "", params["opaque"])
    }

    /** A Session header, "id;timeout=seconds"; the timeout is 60 s when not given. */
    @JvmStatic
    fun parseSessionHeader(value: String): SessionHeader {
        val parts = value.split(';').map { it.trim() }
        if (parts[0].isEmpty()) throw ContentParseException.createMalformed(null, "Empty session id: $value")
        val timeout = parts.drop(1).firstOrNull { it.startsWith("timeout=") }?.substring(8)
        val seconds = if (timeout == null) 60 else timeout.toLongOrNull()
            ?: throw ContentParseException.createMalformed(null, "Malformed session timeout: $value")
        return SessionHeader(parts[0], seconds * 1000)
    }

    /** A reference as given when absolute, the base URI itself for "*", else appended to it. */
    @JvmStatic
    fun resolve(base: Uri, reference: String): Uri = when {
        reference == "*" -> base
        reference.contains("://") -> Uri.parse(reference)
        else -> Uri.withAppendedPath(base, reference)
    }

    class SessionHeader(@JvmField val sessionId: String, @JvmField val timeoutMs: Long)

    class AuthInfo(@JvmField val scheme: Int, val realm: String, val nonce: String, val opaque: String?) {

        /** The Authorization header value for a request of the method on the URI. */
        fun authorization(credentials: Pair<String, String>, method: Int, uri: Uri): String {
            val (user, password) = credentials
            if (scheme == 1) return "Basic " + BaseEncoding.base64().encode("$user:$password".toByteArray())
            val ha1 = md5("$user:$realm:$password")
            val ha2 = md5(methodName(method) + ":" + uri)
            val header = "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", " +
                "response=\"" + md5("$ha1:$nonce:$ha2") + "\""
            return if (opaque == null) header else "$header, opaque=\"$opaque\""
        }

        private fun md5(text: String) =
            BaseEncoding.base16().lowerCase().encode(MessageDigest.getInstance("MD5").digest(text.toByteArray()))
    }
}
