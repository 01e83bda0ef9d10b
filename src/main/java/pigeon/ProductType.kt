package pigeon

/** The kind of product: a one-time in-app product or a subscription. */
enum class ProductType { INAPP, SUBS }
