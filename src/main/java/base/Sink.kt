package base

/** Takes values handed on to it: the same as util.Consumer, which the caller implements. */
typealias Sink = util.Consumer
