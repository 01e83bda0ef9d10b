package pigeon

/** A product that the user chose to buy through the alternative billing system. */
data class UserChoiceProduct(val id: String, val offerToken: String?, val type: ProductType)
