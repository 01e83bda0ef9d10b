package util

/** Takes values one at a time. */
interface Consumer {
    fun accept(o: Any?)
}
