package channels

import messaging.JsonMessageCodec
import messaging.MessageCodec
import messaging.MethodResult

/**
 * A method channel on the host's messenger. A call goes out as {"method", "args"}; the reply is
 * [result] on success or [code, message, details] on error, and no reply means the other side has
 * no such method.
 */
class PluginChannel(
    private val messenger: ChannelMessenger,
    private val name: String,
    private val codec: MessageCodec = JsonMessageCodec(),
) {
    fun invokeMethod(method: String, arguments: Any?, callback: MethodResult?) {
        val message = codec.encodeMessage(mapOf("method" to method, "args" to arguments))
        messenger.send(name, message, if (callback == null) null else { reply ->
            val envelope = codec.decodeMessage(reply) as List<*>?
            when {
                envelope == null -> callback.notImplemented()
                envelope.size == 1 -> callback.success(envelope[0])
                else -> callback.error(envelope[0] as String, envelope[1] as String?, envelope.getOrNull(2))
            }
        })
    }
}
