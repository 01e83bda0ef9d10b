package bridge

import channels.ChannelMessenger
import messaging.MessageCodec
import messaging.Reply

/**
 * A named channel on the host's messenger: [send] encodes the message with the codec and hands
 * the decoded reply to the callback. The task queue is the host's and is not used here.
 */
class BasicMessageChannel(
    val messenger: ChannelMessenger,
    val name: String,
    val codec: MessageCodec,
    val taskQueue: Any?
) {
    fun send(message: Any?, callback: Reply?) {
        messenger.send(name, codec.encodeMessage(message),
            if (callback == null) null else { bytes -> callback.reply(codec.decodeMessage(bytes)) })
    }
}
