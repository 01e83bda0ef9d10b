package pigeon

/** The user's choice of alternative billing, as sent to the other side. */
data class UserChoiceDetailsMessage(
    val originalExternalTransactionId: String?,
    val externalTransactionToken: String,
    val products: List<UserChoiceProduct>
)
