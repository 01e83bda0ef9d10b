/*
 * Converts milliseconds to microseconds by multiplying by 1000: 5 ms gives 5000.
 */
package base

object TimeUnits {
    @JvmStatic
    fun msToUs(timeMs: Long): Long = timeMs * 1000
}
