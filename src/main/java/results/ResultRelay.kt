package results

import messaging.MethodResult

/** Hands each result on to its delegate, which may be another relay. */
class ResultRelay(@JvmField val delegate: MethodResult) : MethodResult {
    override fun success(result: Any?) = delegate.success(result)

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        delegate.error(errorCode, errorMessage, errorDetails)

    override fun notImplemented() = delegate.notImplemented()
}
