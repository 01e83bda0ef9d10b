package webview

import channels.ChannelMessenger
import messaging.JsonMessageCodec
import messaging.MessageCodec

/** What the WebView channel APIs share: the host's messenger and the known instances. */
class WebViewRegistrar(@JvmField val binaryMessenger: ChannelMessenger, @JvmField val instanceManager: InstanceManager) {
    // A known instance goes over the channel as its identifier.
    private val codec = object : JsonMessageCodec() {
        override fun writeCustom(value: Any): Any? = instanceManager.getIdentifier(value) ?: super.writeCustom(value)
    }

    fun codec(): MessageCodec = codec
}
