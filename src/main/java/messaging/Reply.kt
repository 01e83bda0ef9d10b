package messaging

/** Receives the decoded reply to a message sent on a channel. */
interface Reply {
    fun reply(o: Any?)
}
