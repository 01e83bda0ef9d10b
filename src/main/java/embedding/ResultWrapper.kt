package embedding

import messaging.MethodResult

/** A method call's result handed on to the [result] that the channel gave. */
class ResultWrapper(private val result: MethodResult) : MethodResult {
    override fun success(result: Any?) = this.result.success(result)

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        result.error(errorCode, errorMessage, errorDetails)

    override fun notImplemented() = result.notImplemented()
}
