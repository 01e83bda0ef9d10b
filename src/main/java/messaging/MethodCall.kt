package messaging

/** A method call received on a method channel: its name and arguments. */
class MethodCall(val method: String, val arguments: Any?)
