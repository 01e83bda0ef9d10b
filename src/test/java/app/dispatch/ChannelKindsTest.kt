/*
 * Tests dispatch kinds 2 and 8. Kind 2 posts a JavaScript channel message and kind 8 sends a
 * plugin-attached call. The fake messenger decodes each outgoing message with the JSON codec,
 * records it with its channel name, and replies with a fixed answer or throws when down. Log
 * output from failed replies and failed sends is read back through the shadow log.
 */
package app.dispatch

import android.util.Log
import channels.ChannelMessenger
import channels.PluginChannel
import java.nio.ByteBuffer
import messaging.JsonMessageCodec
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import webview.InstanceManager
import webview.JavaScriptChannelApi
import webview.JavaScriptChannelImpl
import webview.WebViewRegistrar

@RunWith(RobolectricTestRunner::class)
class ChannelKindsTest {
    private class Messenger(val answer: ByteBuffer? = null, val down: Boolean = false) : ChannelMessenger {
        val sent = mutableListOf<Pair<String, Any?>>()
        override fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?) {
            // When down, send throws before anything is recorded, so the failure reaches the
            // caller.
            check(!down) { "down" }
            sent += channel to JsonMessageCodec().decodeMessage(message)
            reply?.invoke(answer)
        }
    }

    @Test
    fun jsMessageGoesOutOnlyForAKnownChannel() {
        // The reply is an error triple; its code and message must appear in the channel's log.
        val messenger = Messenger(JsonMessageCodec().encodeMessage(listOf("bad", "no page", null)))
        val manager = InstanceManager()
        val channel = JavaScriptChannelImpl(JavaScriptChannelApi(WebViewRegistrar(messenger, manager)))
        // The channel is not yet in the instance manager, so nothing is sent.
        DispatchRunnable(2, channel, "hi").run()
        assertEquals(emptyList<Any>(), messenger.sent)
        manager.addInstance(channel, 7)
        DispatchRunnable(2, channel, "hi").run()
        // The message carries the channel's identifier 7 and the text.
        assertEquals(listOf("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage" to listOf(7, "hi")), messenger.sent)
        assertTrue(ShadowLog.getLogsForTag("JavaScriptChannel").single().msg.contains("bad: no page"))
    }

    @Test
    fun pluginAttachedSentAndFailureLogged() {
        val messenger = Messenger()
        DispatchRunnable(8, PluginChannel(messenger, "jpush"), "b1").run()
        assertEquals(listOf("jpush" to mapOf("method" to "onPluginAttached", "args" to "b1")), messenger.sent)
        // A messenger that throws makes the send fail; the failure is logged at error level,
        // ending with the exception message.
        DispatchRunnable(8, PluginChannel(Messenger(down = true), "jpush"), "b1").run()
        assertTrue(ShadowLog.getLogsForTag("| JPUSH | Flutter | Android | ").any { it.type == Log.ERROR && it.msg.endsWith("callback: down") })
    }
}
