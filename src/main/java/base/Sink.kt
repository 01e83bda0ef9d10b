package base

/** Takes values handed on to it; the caller implements it. */
fun interface Sink {
    fun accept(value: Any?)
}
