package state

/** Holds the current state entry; onChanged runs after a change and when the holder is notified. */
class StateHolder(@JvmField val onChanged: Runnable) {
    @JvmField var current: StateEntry? = null
}
