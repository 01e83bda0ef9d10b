/*
 * Holds an active flag that is set at construction and never changes afterwards.
 */
package state

class StateFlag(private val active: Boolean) {
    fun isActive(): Boolean = active
}
