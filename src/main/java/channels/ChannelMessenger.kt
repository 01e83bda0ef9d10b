package channels

import java.nio.ByteBuffer

/**
 * The host program's messenger: it carries encoded messages to the other side under a channel
 * name and hands the encoded reply, or null, to [reply]. The host implements it and hands it in.
 */
interface ChannelMessenger {
    fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?)
}
