package embedding

/** A method call's result handed on to the one the channel gave: the same as a ResultRelay. */
typealias ResultWrapper = results.ResultRelay
