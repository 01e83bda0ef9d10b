// Stand-in for the billing client's Purchase: the values only.
package com.android.billingclient.api

class Purchase(val orderId: String?, val purchaseToken: String, val products: List<String>, val isAcknowledged: Boolean)
