package state

import common.ValueBuilder

/**
 * A state: onEnter runs as it is entered; key names its entry in a registry, which stays while an
 * owner's StateFlag is active.
 */
class StateEntry(@JvmField val onEnter: Runnable, @JvmField val owner: ValueBuilder?, private val key: Any?) {
    fun key(): Any? = key
}
