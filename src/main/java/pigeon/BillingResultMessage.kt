package pigeon

/** A billing result as sent to the other side: the response code and its debug message. */
data class BillingResultMessage(val responseCode: Int, val debugMessage: String)
