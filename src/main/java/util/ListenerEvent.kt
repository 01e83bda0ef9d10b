package util

/** An event that is delivered to each listener in turn. */
interface ListenerEvent {
    fun invoke(o: Any?)
}
