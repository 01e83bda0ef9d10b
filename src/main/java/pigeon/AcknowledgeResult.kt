package pigeon

/** The answer to an acknowledge call: the billing result and the purchase token it is for. */
data class AcknowledgeResult(val billingResult: BillingResultMessage?, val purchaseToken: String)
