package ui

import core.StateUpdate

/** Takes state updates; the caller implements it. */
fun interface StateConsumer {
    fun consume(update: StateUpdate?)
}
