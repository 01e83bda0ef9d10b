package pigeon

import messaging.Reply

/**
 * Reads the reply to a pigeon message and hands the outcome to [callback], a function that takes
 * a Result. A list of at most one value is a success; a longer list is an error reply
 * [code, message, details]; anything else means the other side could not be reached on
 * [channelName]. Kind 2: a call that returns nothing, so a success carries Unit.
 */
class ReplyHandler(@JvmField val callback: Any?, @JvmField val channelName: String, @JvmField val kind: Int) : Reply {

    override fun reply(o: Any?) {
        @Suppress("UNCHECKED_CAST")
        val deliver = callback as (Result<Any?>) -> Unit
        if (o !is List<*>) {
            deliver(Result.failure(IllegalStateException("channel-error: Unable to establish connection on channel: '$channelName'.")))
        } else if (o.size > 1) {
            deliver(Result.failure(IllegalStateException("${o[0]}: ${o[1]}")))
        } else {
            deliver(Result.success(Unit))
        }
    }
}
