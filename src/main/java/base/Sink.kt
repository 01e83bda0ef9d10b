package base

/** Takes values handed on to it; the caller implements it. */
interface Sink {
    fun accept(value: Any?)
}
