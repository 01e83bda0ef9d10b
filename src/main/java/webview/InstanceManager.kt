package webview

import java.util.IdentityHashMap

/** The native instances the other side knows, each under its identifier. */
class InstanceManager {
    private val identifiers = IdentityHashMap<Any, Long>()

    @Synchronized
    fun addInstance(instance: Any, identifier: Long) {
        identifiers[instance] = identifier
    }

    @Synchronized
    fun containsInstance(instance: Any?): Boolean = instance != null && identifiers.containsKey(instance)

    @Synchronized
    fun getIdentifier(instance: Any): Long? = identifiers[instance]
}
