package util

/** Takes values one at a time. */
fun interface Consumer {
    fun accept(o: Any?)
}
