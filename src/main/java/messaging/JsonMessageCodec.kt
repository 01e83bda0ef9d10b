package messaging

import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encodes a message as UTF-8 JSON: null, booleans, numbers, strings, lists and maps as they are,
 * other values through [writeCustom]. Decoding gives lists, maps and plain values back, and
 * [readCustom] may turn a decoded map into the value it stands for.
 */
open class JsonMessageCodec : MessageCodec {

    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        // Wrapped in an array so that a bare string or number is valid JSON too.
        val bytes = JSONArray().put(toJson(message)).toString().toByteArray(Charsets.UTF_8)
        return ByteBuffer.wrap(bytes)
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return fromJson(JSONArray(String(bytes, Charsets.UTF_8)).opt(0))
    }

    /** Values of the channel's own types; the base codec knows none. */
    protected open fun writeCustom(value: Any): Any? =
        throw IllegalArgumentException("Unsupported value: $value")

    protected open fun readCustom(map: Map<String, Any?>): Any? = map

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Boolean, is Number, is String -> value
        is List<*> -> JSONArray().also { array -> value.forEach { array.put(toJson(it)) } }
        is Map<*, *> -> JSONObject().also { obj -> value.forEach { (k, v) -> obj.put(k.toString(), toJson(v)) } }
        else -> toJson(writeCustom(value))
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        is JSONObject -> readCustom(value.keys().asSequence().associateWith { fromJson(value.get(it)) })
        else -> value
    }
}
