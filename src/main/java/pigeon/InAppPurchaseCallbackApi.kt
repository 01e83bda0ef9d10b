package pigeon

import channels.ChannelMessenger
import messaging.JsonMessageCodec
import messaging.MessageCodec

/** The calls made to the other side about purchases, sent on the host's [binaryMessenger]. */
class InAppPurchaseCallbackApi(val binaryMessenger: ChannelMessenger) {
    companion object {
        /** The codec of the API's channels. */
        val codec: Lazy<MessageCodec> = lazy { PigeonCodec() }
    }
}

/** JSON with the pigeon messages written as maps that name their type under "pigeonType". */
private class PigeonCodec : JsonMessageCodec() {

    override fun writeCustom(value: Any): Any? = when (value) {
        is UserChoiceDetailsMessage -> mapOf(
            "pigeonType" to "UserChoiceDetailsMessage",
            "originalExternalTransactionId" to value.originalExternalTransactionId,
            "externalTransactionToken" to value.externalTransactionToken,
            "products" to value.products
        )
        is UserChoiceProduct -> mapOf(
            "pigeonType" to "UserChoiceProduct",
            "id" to value.id,
            "offerToken" to value.offerToken,
            "type" to value.type.name
        )
        else -> super.writeCustom(value)
    }

    override fun readCustom(map: Map<String, Any?>): Any? = when (map["pigeonType"]) {
        "UserChoiceDetailsMessage" -> UserChoiceDetailsMessage(
            map["originalExternalTransactionId"] as String?,
            map["externalTransactionToken"] as String,
            (map["products"] as List<*>).map { it as UserChoiceProduct }
        )
        "UserChoiceProduct" -> UserChoiceProduct(
            map["id"] as String,
            map["offerToken"] as String?,
            ProductType.valueOf(map["type"] as String)
        )
        else -> map
    }
}
