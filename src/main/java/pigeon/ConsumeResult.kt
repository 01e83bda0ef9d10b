package pigeon

/** The answer to a consume call: the billing result and the purchase token it is for. */
data class ConsumeResult(val billingResult: BillingResultMessage?, val purchaseToken: String)
