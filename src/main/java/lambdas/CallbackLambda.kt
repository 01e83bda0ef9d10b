package lambdas

import android.util.Log

/** A callback that takes the Result of a call to the other side; kind picks what it does with it. */
class CallbackLambda(@JvmField val kind: Int) : (Result<Any?>) -> Unit {

    override fun invoke(result: Result<Any?>) {
        // 6: the reply to the user's billing choice carries nothing; a failed delivery is logged
        // and the purchase flow goes on.
        val failure = result.exceptionOrNull()
        if (failure != null) {
            Log.w("InAppPurchasePlugin", "User choice details were not delivered", failure)
        }
    }
}
