package pigeon

/** The answer to a purchases query: the billing result and the purchases found. */
data class PurchasesResponse(val billingResult: BillingResultMessage?, val purchases: List<PurchaseMessage>)
