package playback

import java.util.concurrent.atomic.AtomicInteger
import support.SharedListener

/**
 * Sizes a listener's backlog: the requests its connection still awaits whose method is one of
 * settings, added to a base. result holds the last value.
 */
class Processor(@JvmField val settings: Set<Int>) {
    @JvmField val result = AtomicInteger()

    fun compute(listener: SharedListener?, methods: Set<Int>, base: Int): Int =
        base + (listener?.client?.pendingRequests?.values?.count { it.method in methods } ?: 0)
}
