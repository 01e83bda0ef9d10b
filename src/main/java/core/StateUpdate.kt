package core

/** A state update handed to a StateConsumer; the caller's type. */
interface StateUpdate
