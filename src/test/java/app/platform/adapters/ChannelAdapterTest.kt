/*
 * Robolectric tests that wrap one target at a time in ChannelAdapter, built from an integer and
 * that target, and check that each call is forwarded with its values converted: log uploads to a
 * local HTTP server, subtitle samples, seek positions, billing replies, committed input content,
 * messenger calls, player events, method calls, key event replies and window insets. Callbacks
 * append to the shared list got, and tests compare it in order. JUnit makes a fresh instance per
 * test, so got, output and the server all start empty each time. The server starts when the
 * instance is built and is stopped after each test.
 */
package app.platform.adapters

import android.content.ClipDescription
import android.net.Uri
import android.os.Bundle
import android.view.*
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import androidx.media3.exoplayer.y_2
import bridge.UserChoiceDetails
import callbacks.ResultCallback
import channels.ChannelMessenger
import com.android.billingclient.api.*
import com.android.internal.inputmethod.IInputContentUriToken
import com.google.android.datatransport.cct.internal.BatchedLogRequest
import com.google.common.collect.ImmutableList
import com.google.firebase.encoders.*
import com.sun.net.httpserver.*
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine.Error
import com.tencent.cloud.tuikit.engine.room.TUIRoomDefine
import com.tencent.trtcplugin.trtc.TRTCCloudManager
import com.tencent.trtcplugin.view.TXCloudVideoViewChannel
import cues.CueGroup
import insets.*
import java.io.*
import java.lang.reflect.Proxy
import java.net.*
import java.nio.ByteBuffer
import java.util.zip.*
import keyevents.KeyEventResponseHandler
import messaging.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import pigeon.*
import requests.HttpRequest
import results.ResultRelay
import transport.TransportBackend
import player.*
import subtitle.*
import support.*
import ui.InsetAwareHost
import widget.ContentReceivingView

@RunWith(RobolectricTestRunner::class)
class ChannelAdapterTest {
    /**
     * Application from Robolectric, used to build the views for the content and insets tests.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val got = ArrayList<Any?>()
    private val output = ByteArrayOutputStream()
    /**
     * Writes each sample it accepts into output, where written() reads it back.
     */
    private val extractor = SubtitleExtractor(output)

    /** Answers uploads by path; got receives each request's headers and unzipped body. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One handler serves every path, and the path picks the compression and the status code.
        createContext("/") { ex ->
            got.addAll(listOf(ex.requestHeaders, GZIPInputStream(ex.requestBody).readBytes().decodeToString()))
            val gzip = ex.requestURI.path == "/gzip"
            if (gzip) ex.responseHeaders.add("Content-Encoding", "gzip")
            // Sent on every reply, but only the 307 from /moved is expected to turn it into a
            // redirect URL.
            ex.responseHeaders.add("Location", "http://127.0.0.1/next")
            // Status by path: /moved gives 307, /missing gives 404, and any other path gives 200.
            // A length of 0 makes the body chunked.
            ex.sendResponseHeaders(mapOf("/moved" to 307, "/missing" to 404)[ex.requestURI.path] ?: 200, 0)
            (if (gzip) GZIPOutputStream(ex.responseBody) else ex.responseBody)
                .use { it.write("{\"nextRequestWaitMillis\":\"${if (gzip) 1500 else 2500}\"}".toByteArray()) }
        }
        start()
    }

    /**
     * stop(0) closes at once, so the ephemeral port is freed before the next test.
     */
    @After
    fun stop() = server.stop(0)

    /**
     * Uploads an empty batch with API key "key-1" through a fresh adapter. Port and backend can be
     * swapped to reach a closed port or a failing encoder.
     */
    private fun send(path: String, port: Int = server.address.port, backend: TransportBackend = TransportBackend()) =
        ChannelAdapter(0, backend).sendRequest(HttpRequest(URL("http://127.0.0.1:$port$path"), BatchedLogRequest.create(emptyList()), "key-1"))

    /**
     * Reads output as records of a long time, then an int length, then that many bytes of text,
     * and stops when no bytes remain.
     */
    private fun written() = DataInputStream(output.toByteArray().inputStream()).run {
        generateSequence { if (available() == 0) null else readLong() to String(ByteArray(readInt()).also(::readFully)) }.toList()
    }

    /**
     * Platform content info with a content URI, a PNG description and a link URI; the tests check
     * that both URIs come out unchanged.
     */
    private fun content() = android.view.inputmethod.InputContentInfo(
        Uri.parse("content://media/1"), ClipDescription("pic", arrayOf("image/png")), Uri.parse("https://example.org/1"))

    private fun commit(info: android.view.inputmethod.InputContentInfo) =
        ChannelAdapter(0, ContentReceivingView(context, arrayOf("image/*")) { _, payload -> got.add(payload); null })
            .commitContent(InputContentInfo(InputContentInfoImpl(info)), 1, Bundle().apply { putString("k", "v") })

    /**
     * Insets with only a bottom value for each of system bars, tappable elements and IME, so the
     * tests can tell which source wins.
     */
    private fun insets(bars: Int, tappable: Int = 0, ime: Int = 0) = WindowInsetsCompat.Builder()
        .setInsets(Type.systemBars(), Insets.of(0, 0, 0, bars)).setInsets(Type.tappableElement(), Insets.of(0, 0, 0, tappable))
        .setInsets(Type.ime(), Insets.of(0, 0, 0, ime)).build()

    /**
     * Adds observers numbered from 0. When notified, each records its number with the insets it
     * sees, so got shows both the order of calls and the values.
     */
    private fun dispatcher(observers: Int) = InsetsDispatcher().apply {
        repeat(observers) { n -> this.observers += object : InsetsObserver() { override fun onInsetsChanged() { got.add(n to insets) } } }
    }

    /**
     * The reply passes through an adapter wrapped around another adapter wrapped around the
     * handler. removeAt(0) takes the one Boolean the handler recorded and leaves got empty for the
     * next call.
     */
    private fun keyReply(o: Any?): Any? {
        val handler = object : KeyEventResponseHandler { override fun onKeyEventHandled(isEventHandled: Boolean) { got.add(isEventHandled) } }
        ChannelAdapter(0, ChannelAdapter(0, handler)).reply(o)
        return got.removeAt(0)
    }

    /**
     * /gzip replies compressed with a wait of "1500", which must come back as 1500L alongside code
     * 200.
     */
    @Test
    fun uploadPostsGzippedJsonAndReadsTheWaitFromAGzippedReply() {
        val response = send("/gzip")
        assertEquals(listOf<Any>(200, 1500L), listOf(response.code, response.nextRequestMillis))
        assertEquals(listOf("gzip", "application/json", "key-1"),
            listOf("Content-Encoding", "Content-Type", "X-Goog-Api-Key").map((got[0] as Headers)::getFirst))
        assertEquals("{\"logRequest\":[]}", got[1])
    }

    /**
     * A cue at 1_000_000 µs lasting 500_000 µs is kept in samples and written once, as its start
     * time plus JSON holding the duration and the cue texts.
     */
    @Test
    fun subtitleSampleIsKeptAndWritten() {
        ChannelAdapter(6, extractor).accept(CuesWithTiming(listOf("hello"), 1_000_000, 500_000))
        assertEquals(1, extractor.samples.size)
        assertEquals(listOf(1_000_000L to """{"durationUs":500000,"cues":["hello"]}"""), written())
    }

    @Test
    fun seekToPositionGivesAClampedSampleIndex() {
        val adapter = ChannelAdapter(0, StreamMetadata(44100, 100_000))
        assertEquals(listOf(22050L, 99_999L), listOf(500_000L, 10_000_000L).map(adapter::seekToPosition))
    }

    @Test
    fun billingRepliesReachTheCallbackAsSuccesses() {
        val adapter = ChannelAdapter(0, ResultCallback { got.add(it.getOrThrow()) })
        val result = g_2(7, "owned")
        adapter.onBillingResult(result)
        adapter.onConsumeResponse(result)
        adapter.onAcknowledgeResponse(result)
        adapter.onPurchaseTokenResponse(result, "token")
        adapter.onPurchasesResponse(result, listOf(Purchase("order", "token", listOf("gems"), true)))
        val m = BillingResultMessage(7, "owned")
        val purchases = PurchasesResponse(m, listOf(PurchaseMessage("order", "token", listOf("gems"), true)))
        assertEquals(listOf(m, ConsumeResult(m, ""), AcknowledgeResult(m, ""), m, purchases), got)
    }

    @Test
    fun committedContentReachesTheViewsReceiver() {
        assertEquals(true, commit(content()))
        val payload = got.single() as ContentInfo
        assertEquals(Uri.parse("content://media/1"), payload.clip.getItemAt(0).uri)
        assertEquals(Uri.parse("https://example.org/1"), payload.linkUri)
        assertEquals(ContentInfo.SOURCE_INPUT_METHOD, payload.source)
        assertEquals(setOf("k", "androidx.core.view.extra.INPUT_CONTENT_INFO"), payload.extras!!.keySet())
    }

    @Test
    fun userChoiceDetailsGoOutOnTheMessenger() {
        val codec = InAppPurchaseCallbackApi.codec.value
        var answer: Any? = emptyList<Any>()
        val messenger = object : ChannelMessenger {
            override fun send(channel: String, message: ByteBuffer?, reply: ((ByteBuffer?) -> Unit)?) {
                got.add(channel to codec.decodeMessage(message))
                reply?.invoke(codec.encodeMessage(answer))
            }
        }
        val adapter = ChannelAdapter(0, InAppPurchaseCallbackApi(messenger))
        val details = UserChoiceDetails(JSONObject("""{"externalTransactionToken":"tok"}"""),
            arrayListOf(o_2("gems", "inapp", "offer"), o_2("pass", "subs", null)))
        adapter.sendUserChoiceDetails(details)
        val products = listOf(UserChoiceProduct("gems", "offer", ProductType.INAPP), UserChoiceProduct("pass", null, ProductType.SUBS))
        val name = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
        assertEquals(listOf(name to listOf(UserChoiceDetailsMessage(null, "tok", products))), got)
        assertEquals(0, ShadowLog.getLogsForTag("InAppPurchasePlugin").size)
        answer = listOf("busy", "try later", null)
        adapter.sendUserChoiceDetails(details)
        assertEquals(1, ShadowLog.getLogsForTag("InAppPurchasePlugin").size)
    }

    @Test
    fun playerEventsReachTheListener() {
        val listener = object : PlayerListener {
            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) { got.add(mediaMetadata) }
            override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) { got.add(audioAttributes) }
            override fun onCues(cueGroup: CueGroup) { got.add(cueGroup) }
            override fun onCues(cues: ImmutableList<*>) { got.add(cues) }
            override fun onMetadata(metadata: Metadata) { got.add(metadata) }
        }
        val player = y_2(y_2.Player(MediaMetadata("now")))
        val targets = listOf(MediaMetadata("a"), AudioAttributes(1), CueGroup(listOf("c")), player, Metadata(listOf()), ImmutableList.of("d"))
        listOf(11, 12, 13, 14, 15, 0).zip(targets).forEach { (kind, target) -> ChannelAdapter(kind, target).invoke(listener) }
        assertEquals(targets.take(3) + player.b.T + targets.drop(4), got)
    }

    @Test
    fun roomEngineCallbackGetsTheAnswer() {
        ChannelAdapter(0, object : TUIRoomDefine.JsonAPIResponseCallback {
            override fun onResponse(error: Error?, message: String?, jsonData: String?) { got.add(listOf(error, message, jsonData)) }
        }).onCallback(Error.FAILED, "no room", "{}")
        assertEquals(listOf(listOf(Error.FAILED, "no room", "{}")), got)
    }

    @Test
    fun methodCallsAreAnswered() {
        val result = object : MethodResult {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() { got.add("notImplemented") }
        }
        ChannelAdapter(28, TRTCCloudManager()).onMethodCall(MethodCall("start", null), result)
        ChannelAdapter(0, TXCloudVideoViewChannel()).onMethodCall(MethodCall("set", null), ResultRelay(result))
        assertEquals(2, got.size)
    }

    /**
     * A reply object with handled set to true reports true to the handler.
     */
    @Test
    fun keyEventReplyTellsTheHandler() = assertEquals(true, keyReply(JSONObject("""{"handled":true}""")))

    @Test
    fun insetsReachObserversInReverseOrder() {
        ChannelAdapter(1, dispatcher(2)).onApplyWindowInsets(View(context), insets(30, tappable = 40))
        val expected = Insets.of(0, 0, 0, 40)
        assertEquals(listOf(1 to expected, 0 to expected), got)
    }

    @Test
    fun hostViewMovesUpByTheLargerBottomInset() {
        val host = InsetAwareHost(View(context))
        ChannelAdapter(0, host).onApplyWindowInsets(host.translatedView, insets(48, ime = 800))
        assertEquals(-800f, host.translatedView.translationY)
    }

    @Test
    fun uploadStatusBranches() {
        assertEquals(2500L, send("/plain").nextRequestMillis)
        val moved = send("/moved")
        assertEquals(listOf(307, URL("http://127.0.0.1/next")), listOf(moved.code, moved.redirectUrl))
        val missing = send("/missing")
        assertEquals(listOf<Any?>(404, null, 0L), listOf(missing.code, missing.redirectUrl, missing.nextRequestMillis))
        // use closes the socket before the send, so its loopback port is closed when the upload
        // tries it.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(500, send("/gzip", port = closedPort).code)
        val failing = object : DataEncoder {
            override fun encode(obj: Any, writer: Writer) = throw EncodingException("cannot encode")
            override fun encode(obj: Any): String = throw EncodingException("cannot encode")
        }
        assertEquals(400, send("/gzip", backend = TransportBackend(dataEncoder = failing)).code)
    }

    @Test
    fun seekTimeRule() {
        extractor.seekTimeUs = 5_000_000
        ChannelAdapter(6, extractor).accept(CuesWithTiming(listOf("early"), 3_000_000, 1_000_000))
        ChannelAdapter(6, extractor).accept(CuesWithTiming(listOf("late"), 4_500_000, 500_000))
        assertEquals(2, extractor.samples.size)
        assertEquals(listOf(4_500_000L), written().map { it.first })
    }

    @Test
    fun imePermissionFailureDispatchesNothing() {
        val info = content()
        info.setUriToken(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputContentUriToken::class.java)) { _, method, _ ->
            if (method.name == "take") throw SecurityException("grant refused") else null
        } as IInputContentUriToken)
        assertEquals(false, commit(info))
        assertEquals(0, got.size)
    }

    @Test
    fun malformedOrMissingKeyEventRepliesAreUnhandled() =
        assertEquals(listOf(false, false, false), listOf(null, JSONObject("{}"), JSONObject("""{"handled":"perhaps"}""")).map(::keyReply))

    @Test
    fun unchangedInsetsNotifyNoObserver() {
        val adapter = ChannelAdapter(1, dispatcher(1))
        adapter.onApplyWindowInsets(View(context), insets(30))
        adapter.onApplyWindowInsets(View(context), insets(30))
        assertEquals(1, got.size)
    }
}
