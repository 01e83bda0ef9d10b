package registry

import state.StateHolder

/**
 * Handlers (state holders): pending until resolved, then active. byKey holds entries by state
 * key. Notifying a handler runs its onChanged.
 */
class HandlerRegistry {
    @JvmField val pending = HashSet<StateHolder>()
    @JvmField val active = HashSet<StateHolder>()
    @JvmField val byKey = HashMap<Any?, Any?>()

    fun notifyHandler(handler: StateHolder) = handler.onChanged.run()
}
