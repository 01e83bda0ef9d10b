package billing

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.g_2
import pigeon.BillingResultMessage
import pigeon.PurchaseMessage

/** Turns the billing client's values into the messages sent to the other side. */
object Translator {
    @JvmStatic
    fun fromBillingResult(result: g_2?): BillingResultMessage? =
        result?.let { BillingResultMessage(it.responseCode, it.debugMessage) }

    /** No list gives no purchases. */
    @JvmStatic
    fun fromPurchaseList(list: List<*>?): List<PurchaseMessage> =
        list.orEmpty().map {
            val purchase = it as Purchase
            PurchaseMessage(purchase.orderId, purchase.purchaseToken, purchase.products, purchase.isAcknowledged)
        }
}
