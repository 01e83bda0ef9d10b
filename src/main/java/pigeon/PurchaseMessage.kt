package pigeon

/** A purchase as sent to the other side. */
data class PurchaseMessage(
    val orderId: String?,
    val purchaseToken: String,
    val products: List<String>,
    val isAcknowledged: Boolean
)
