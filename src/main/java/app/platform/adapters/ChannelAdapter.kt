/*
 * Implements several unrelated callback interfaces in one class, and each method casts `target` to
 * the type its branch needs. The methods handle these jobs: posting a gzip JSON request to a
 * transport endpoint, routing subtitle cues, mapping a time to a sample index, answering billing
 * callbacks through pigeon replies, committing IME content to a view, relaying player events,
 * dispatching method calls, unpacking key-event replies and spreading window insets. The two
 * constructor fields are the only state. If `kind` and `target` do not match the method that is
 * called, the cast throws ClassCastException.
 */
package app.platform.adapters

import support.InputContentInfo
import support.StreamMetadata
import support.TimestampConverter

import billing.Translator

import bridge.BasicMessageChannel
import bridge.UserChoiceDetails

import callbacks.ResultCallback

import cues.CueGroup

import encoding.CueEncoder

import insets.InsetsDispatcher
import insets.InsetsObserver

import keyevents.KeyEventResponseHandler

import lambdas.CallbackLambda

import com.google.android.datatransport.cct.internal.LogResponse

import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodResult
import messaging.Reply

import player.AudioAttributes
import player.MediaMetadata
import player.Metadata
import player.PlayerListener

import pigeon.AcknowledgeResult
import pigeon.ConsumeResult
import pigeon.InAppPurchaseCallbackApi
import pigeon.ProductType
import pigeon.PurchasesResponse
import pigeon.Replies
import pigeon.ReplyHandler
import pigeon.UserChoiceDetailsMessage
import pigeon.UserChoiceProduct

import requests.HttpRequest

import results.ResultRelay

import subtitle.CuesWithTiming
import subtitle.Sample
import subtitle.SubtitleExtractor

import transport.HttpResponse
import transport.TransportBackend

import ui.InsetAwareHost

import util.Consumer
import util.ListenerEvent
import util.NumberUtil

import v4.Logging

import widget.ContentReceivingView

import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.core.graphics.Insets
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.media3.exoplayer.y_2

import com.android.billingclient.api.g_2
import com.google.common.collect.ImmutableList
import com.google.firebase.encoders.EncodingException
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine
import com.tencent.cloud.tuikit.engine.impl.pipelinebridge.TUIPipelineBridgeDefine
import com.tencent.cloud.tuikit.engine.impl.room.TUIRoomEngineImpl
import com.tencent.cloud.tuikit.engine.room.TUIRoomDefine
import com.tencent.trtcplugin.trtc.TRTCCloudManager
import com.tencent.trtcplugin.view.TXCloudVideoViewChannel

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import org.json.JSONException
import org.json.JSONObject

/**
 * Agrupa varios adaptadores pequeños bajo una sola entidad.
 * En los métodos con varias ramas, `kind` elige el comportamiento y `target` es el objeto delegado.
 */
class ChannelAdapter(@JvmField val kind: Int, @JvmField val target: Any?) : OnApplyWindowInsetsListener, TimestampConverter, Reply,
Consumer,
ListenerEvent,
TUIPipelineBridgeDefine.APICallRespondCallback,
MethodCallHandler {

    /**
     * Sends the request as a POST with a gzip-compressed JSON body and builds the response from
     * the status code, an optional redirect URL and the server's next-request wait. Opening
     * failures give 500 and other write failures give 400, while a status of 200 is parsed,
     * redirects return Location, and any other status is returned as is with wait 0.
     */
    @Throws(IOException::class)
    fun sendRequest(request: HttpRequest): HttpResponse {
        val backend = target as TransportBackend
        val tag = Logging.getTag("CctTransportBackend")
        val loggable = Log.isLoggable(tag, Log.INFO)
        val url = request.url
        if (loggable) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms, but the read timeout comes from the backend,
        // so only the read side can be tuned.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        // Redirects are not followed automatically, so 301, 302 and 307 reach the Location branch
        // below and go back to the caller.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/")
        // This header matches the GZIPOutputStream that wraps the body below.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }

        // Solo los fallos al abrir la conexión o al escribir el cuerpo se convierten en 500/400
        try {
            // Closing the GZIP stream at the end of the inner use finishes the compressed data
            // before responseCode reads the reply, so that step has to come first.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    backend.dataEncoder.encode(
                        request.requestBody,
                        BufferedWriter(OutputStreamWriter(stream))
                    )
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are subclasses of IOException, so their
            // catches must come before the general IOException catch, or they would be reported as
            // 400 instead of 500.
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(500, null, 0L)
        } catch (e: EncodingException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(400, null, 0L)
        } catch (e: IOException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(400, null, 0L)
        }

        // responseCode waits for the server's reply, and an IOException thrown here is not caught,
        // so it reaches the caller through the declared throws.
        val responseCode = connection.responseCode
        if (loggable) {
            Log.i(tag, String.format("Status Code: %d", responseCode))
        }
        Logging.d("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        Logging.d("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // For example, 302 skips straight to the Location lookup, 404 returns (404, null, 0), and
        // only 200 reads the body for nextRequestWaitMillis.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return HttpResponse(responseCode, null, 0L)
            }
            connection.inputStream.use { inputStream ->
                val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                stream.use {
                    val nextRequestMillis =
                        LogResponse.fromJson(BufferedReader(InputStreamReader(it))).nextRequestWaitMillis
                    // Returning inside both use blocks still closes the wrapped stream and the
                    // connection stream.
                    return HttpResponse(responseCode, null, nextRequestMillis)
                }
            }
        }
        val location = connection.getHeaderField("Location")
        return HttpResponse(responseCode, URL(location), 0L)
    }

    /**
     * With kind 6, each batch of cues is encoded into a Sample for the extractor. With any other
     * kind, the batch is collected unchanged into the ImmutableList builder held in target.
     */
    override fun accept(o: Any?) {
        val cuesWithTiming = o as CuesWithTiming
        when (kind) {
            6 -> {
                val extractor = target as SubtitleExtractor
                val startTimeUs = cuesWithTiming.startTimeUs
                val cues = cuesWithTiming.cues
                val data = CueEncoder.encode(cuesWithTiming.durationUs, cues)
                val sample = Sample(startTimeUs, data)
                // The sample is stored before the seek check, so it is kept whether or not it is
                // written out now.
                extractor.samples.add(sample)
                val seekTimeUs = extractor.seekTimeUs
                // -9223372036854775807L: tiempo sin definir
                if (seekTimeUs == -9223372036854775807L || cuesWithTiming.endTimeUs >= seekTimeUs) {
                    // For example, with seekTimeUs 5000000, a cue ending at 4000000 is stored but
                    // not written, and one ending at 6000000 is written.
                    extractor.writeToOutput(sample)
                }
            }
            else -> (target as ImmutableList.Builder<CuesWithTiming>).add(cuesWithTiming)
        }
    }

    /**
     * Converts microseconds to a sample index by multiplying before dividing, so fractions of a
     * second keep their precision. For example, 500000 µs at 44100 Hz gives 22050, and the result
     * is clamped to the range 0 to totalSamples minus 1.
     */
    override fun seekToPosition(position: Long): Long {
        val metadata = target as StreamMetadata
        return NumberUtil.constrainValue(position * metadata.sampleRate / 1000000L, 0L, metadata.totalSamples - 1L)
    }

    /**
     * Each billing callback completes through Replies.success whatever the billing result
     * contains, and the translated result is part of the message.
     */
    fun onBillingResult(result: g_2?) = Replies.success(Translator.fromBillingResult(result), target as ResultCallback)

    /**
     * Consume and acknowledge replies both pass an empty string as the second field of their
     * result objects.
     */
    fun onConsumeResponse(result: g_2) =
        Replies.success(ConsumeResult(Translator.fromBillingResult(result), ""), target as ResultCallback)

    fun onAcknowledgeResponse(result: g_2) =
        Replies.success(AcknowledgeResult(Translator.fromBillingResult(result), ""), target as ResultCallback)

    /**
     * On API 25 and later, when the grant flag is set, read permission is requested first, and a
     * failure rejects the content with false. The platform content info is then attached to the
     * extras, and the URI, description and link are passed to the target view.
     */
    fun commitContent(inputContentInfo: InputContentInfo, flags: Int, bundle: Bundle?): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        var extras = bundle

        // Permiso de lectura de la URI concedido por el IME
        if (sdkInt >= Build.VERSION_CODES.N_MR1 && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                (inputContentInfo.impl as InputContentInfoImpl).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val parcelable = (inputContentInfo.impl as InputContentInfoImpl).getInputContentInfo()
            // The caller's bundle is copied instead of modified, and a new one is created when
            // none was given.
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }

        val impl = inputContentInfo.impl as InputContentInfoImpl
        val clip = ClipData(impl.getDescription(), ClipData.Item(impl.getContentUri()))

        // El contenido viene del método de entrada
        val builder = ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        builder.setLinkUri(impl.getLinkUri())
        builder.setExtras(extras)
        val payload = builder.build()
        // performReceiveContent returns whatever part of the payload the view did not consume.
        val result = ViewCompat.performReceiveContent(target as ContentReceivingView, payload)
        // Reports success only when performReceiveContent returns null.
        return result == null
    }

    fun onPurchaseTokenResponse(result: g_2?, token: String?) =
        Replies.success(Translator.fromBillingResult(result), target as ResultCallback)

    /**
     * The purchase list is translated next to the billing result and sent back in one
     * PurchasesResponse.
     */
    fun onPurchasesResponse(result: g_2?, list: List<*>?) =
        Replies.success(
            PurchasesResponse(Translator.fromBillingResult(result), Translator.fromPurchaseList(list)),
            target as ResultCallback
        )

    /**
     * Builds a UserChoiceDetailsMessage from the details JSON and product list, then sends it to
     * the alternative-billing callback channel and lets ReplyHandler handle the reply.
     */
    fun sendUserChoiceDetails(details: UserChoiceDetails) {
        val json = details.json

        // optString returns an empty string when the key is absent, and takeIf turns that into
        // null, so a missing id and an empty id both send null.
        val externalTransactionId = json.optString("originalExternalTransactionId").takeIf { it.isNotEmpty() }
        // This value has no takeIf, so a missing token is sent as an empty string.
        val externalTransactionToken = json.optString("externalTransactionToken")
        val products = details.products.map { product ->
            UserChoiceProduct(
                product.a,
                product.c,
                when (product.b) {
                    "inapp" -> ProductType.INAPP
                    "subs" -> ProductType.SUBS
                    else -> ProductType.INAPP
                },
            )
        }
        val message = UserChoiceDetailsMessage(externalTransactionId, externalTransactionToken, products)

        val callback = CallbackLambda(6)

        val api = target as InAppPurchaseCallbackApi
        val channelName = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
        val codec = InAppPurchaseCallbackApi.codec.value
        // A new channel is built on each call, using the API's messenger and its shared codec.
        val channel = BasicMessageChannel(api.binaryMessenger, channelName, codec, null)
        // The message is the only element of the argument list sent over the channel.
        channel.send(listOf(message), ReplyHandler(callback, channelName, 2))
    }

    override fun invoke(o: Any?) {
        val listener = o as PlayerListener
        // Kinds 11 to 15 pick the callback, and any other kind delivers target to onCues as an
        // ImmutableList.
        when (kind) {
            11 -> listener.onMediaMetadataChanged(target as MediaMetadata)
            12 -> listener.onAudioAttributesChanged(target as AudioAttributes)
            13 -> listener.onCues(target as CueGroup)
            14 -> listener.onMediaMetadataChanged((target as y_2).b.T)
            15 -> listener.onMetadata(target as Metadata)
            else -> listener.onCues(target as ImmutableList<*>)
        }
    }

    /**
     * Passes the error, message and data unchanged to a0, together with target cast to the JSON
     * response callback.
     */
    override fun onCallback(
        error: TUICommonDefine.Error?,
        message: String?,
        data: String?
    ) = TUIRoomEngineImpl.a0(target as TUIRoomDefine.JsonAPIResponseCallback, error, message, data)

    /**
     * Kind 28 hands the call to TRTCCloudManager. Any other kind passes it to a, which requires
     * result to be a ResultRelay.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (kind) {
            28 -> (target as TRTCCloudManager).onMethodCall(call, result)
            else -> TXCloudVideoViewChannel.a(target as TXCloudVideoViewChannel, call, result as ResultRelay)
        }
    }

    override fun reply(o: Any?) {
        // handled stays false when the reply is null or the JSON cannot be read, including a
        // missing or non-boolean key, so the key event then counts as unhandled.
        var handled = false
        if (o != null) {
            try {
                handled = (o as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((target as ChannelAdapter).target as KeyEventResponseHandler).onKeyEventHandled(handled)
    }

    /**
     * Kind 1 merges the insets and spreads them to the dispatcher's observers. Any other kind
     * lifts the host's view. Both branches return the insets unconsumed, so later listeners still
     * receive them.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when (kind) {
            1 -> {
                val dispatcher = target as InsetsDispatcher
                // Insets.max takes the larger value on each side, so a bottom of 48 from one type
                // and 0 from the other gives 48.
                val visible = Insets.max(insets.getInsets(519), insets.getInsets(WindowInsetsCompat.Type.tappableElement()))
                val ignoringVisibility = Insets.max(insets.getInsetsIgnoringVisibility(519), insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.tappableElement()))
                // Observers are updated and notified only when the visible or the
                // ignoring-visibility value actually changed.
                if (visible != dispatcher.insets || ignoringVisibility != dispatcher.insetsIgnoringVisibility) {
                    dispatcher.insets = visible
                    dispatcher.insetsIgnoringVisibility = ignoringVisibility
                    val observers = dispatcher.observers
                    // Because the loop runs backwards by index, an observer that removes itself
                    // during onInsetsChanged does not cause the others to be skipped.
                    for (i in observers.size - 1 downTo 0) {
                        val observer = observers[i] as InsetsObserver
                        observer.insets = visible
                        observer.insetsIgnoringVisibility = ignoringVisibility
                        observer.onInsetsChanged()
                    }
                }
                return insets
            }
            else -> {
                val host = target as InsetAwareHost
                val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val navigationBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                // The view moves up by the larger bottom inset. For example, an IME of 800 and
                // navigation of 48 give a translation of -800, and with the IME closed it is -48.
                host.translatedView.setTranslationY(-Math.max(imeBottom, navigationBottom).toFloat())
                return insets
            }
        }
    }
}
