package messaging

/** Handles the method calls that arrive on a method channel. */
interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
