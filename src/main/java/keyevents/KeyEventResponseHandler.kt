package keyevents

/** Learns whether the other side handled a key event; the sender of the event hands it in. */
interface KeyEventResponseHandler {
    fun onKeyEventHandled(isEventHandled: Boolean)
}
