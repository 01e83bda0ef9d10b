/*
 * Runs one of many unrelated deferred actions, picked by an integer kind, on a target object with
 * a payload whose types depend on that kind. Each branch of run casts target and payload to the
 * types that kind expects, so a wrong pairing fails with a ClassCastException when the task runs,
 * not when it is built. Most branches forward straight to one method on the target; the locked,
 * state, handler and RTSP branches do more. The RTSP branch parses one received message, given as
 * a list of lines, matches each response to a pending request by CSeq and drives the connection's
 * session state, while a request from the server gets a 405 reply. Any kind not listed in the
 * companion falls through to delivering a loaded Typeface.
 */
package app.dispatch

import android.app.job.JobParameters
import android.graphics.Typeface
import android.net.Uri
import android.util.Log

import androidx.compose.ui.node.d0_2
import androidx.media3.exoplayer.hls.u_2

import base.TimeUnits

import bridge.BasicMessageChannel

import channels.PluginChannel

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.internal.play_billing.T0_2
import com.google.common.base.Joiner
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap

import common.ValueBuilder

import core.StateUpdate

import errors.ContentParseException

import fonts.FontCallback

import highlights.HighlightController

import io.trtc.tuikit.albumpickercore.api.ImageEditView
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerHandler
import io.trtc.tuikit.atomicx.albumpicker.`AlbumPickerHandler$createAlbumPickerListener$1`
import io.trtc.tuikit.atomicx.albumpicker.view.likewechat.WeChatAlbumPickerPreviewView
import io.trtc.tuikit.atomicx.albumpicker.view.likewhatsapp.WhatsAppAlbumPickerPreviewView

import java.util.Locale

import lambdas.DispatchFunction

import listeners.SessionListener

import loader.UriLoader

import logging.LogHelper

import pairs.TaggedPair

import playback.LockedState
import playback.PlaybackController
import playback.Processor

import queue.SerialTaskQueue

import registry.HandlerRegistry

import replies.DispatchReply

import requests.RtspExchange

import results.ResultRelay

import rtsp.ChannelWriter
import rtsp.HeaderSet
import rtsp.KeepAlive
import rtsp.RtspConnection
import rtsp.RtspMessages
import rtsp.SdpParser
import rtsp.SessionTiming
import rtsp.TrackTimingParser
import rtsp.UdpTransportUnsupportedException

import state.StateEntry
import state.StateFlag
import state.StateHolder

import support.SharedListener

import ui.StateConsumer

import util.Consumer

import webview.JavaScriptChannelImpl

/**
 * The kind, target and payload are fixed at construction and read only by run, so one instance
 * always performs the same action each time it runs.
 */
class DispatchRunnable(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
) : Runnable {

    /**
     * Builds a send task with the writer as target and the byte array as payload, and the kind
     * fixed to KIND_RUN_SEND; the lines argument is not stored.
     */
    constructor(sender: ChannelWriter?, message: ByteArray?, lines: ImmutableList<*>?) :
        this(KIND_RUN_SEND, sender, message)

    /**
     * Dispatches on kind; the branches share no state beyond the three fields, and every handled
     * RTSP case leaves through an early return.
     */
    override fun run() {
        when (kind) {
            KIND_RUN_SEND -> {
                val writer = target as ChannelWriter
                val bytes = payload as ByteArray?
                try {
                    writer.output.write(bytes)
                } catch (e: Exception) {
                    // Failures are ignored silently once the channel is closed; before that the
                    // listener reports them to the session.
                    if (!writer.channel.closed) {
                        // The listener is fetched only after the closed check, so no failure is
                        // reported for a channel that had already closed when the write failed.
                        val listener = writer.channel.listener
                        listener.onSendingFailed(e)
                    }
                }
            }

            KIND_RPC_PLUGIN_ATTACHED -> {
                val channel = target as PluginChannel
                val bindingId = payload as String?
                try {
                    // The binding id is the method argument and the result callback is null, so
                    // the other side's reply is not observed; only a synchronous exception reaches
                    // the catch below.
                    channel.invokeMethod("onPluginAttached", bindingId, null)
                    Log.d(
                        "| JPUSH | Flutter | Android | ",
                        "JPushPlugin sent onPluginAttached callback with bindingId: $bindingId"
                    )
                } catch (e: Exception) {
                    // Errors are logged under the same tag as the success message and are not
                    // rethrown, so a failed callback never propagates out of run.
                    LogHelper.logError(e, StringBuilder("JPushPlugin failed to send onPluginAttached callback: "), "| JPUSH | Flutter | Android | ")
                }
            }

            KIND_RUN_LOCKED -> {
                // The target's f and e fields are cast to a controller and a locked state;
                // onBeforeRun is called before the lock is taken, so it runs outside the critical
                // section.
                val node = target as d0_2
                (node.f as PlaybackController).onBeforeRun()
                val lockedState = node.e as LockedState
                val task = payload as DispatchRunnable
                // verify and the nested task run under the same monitor, so two locked tasks
                // sharing this lockedState cannot overlap; if verify throws, the nested task is
                // skipped and the lock is released.
                synchronized(lockedState.lock) {
                    lockedState.verify()
                    // The payload is itself a DispatchRunnable, so any kind can be wrapped this
                    // way; it runs on the current thread rather than being queued again.
                    task.run()
                }
            }

            KIND_COMPUTE_RESULT -> {
                val processor = target as Processor
                // compute receives the payload as its listener, the processor's own settings and
                // 0, and its return value is stored into result; if compute throws, result is left
                // unchanged.
                processor.result.set(processor.compute(payload as SharedListener?, processor.settings, 0))
            }

            KIND_ENTER_STATE -> {
                val holder = target as StateHolder
                val entry = payload as StateEntry
                // Order matters: onEnter runs while current still points at the previous entry,
                // then current is switched, then onChanged sees the new entry; if onEnter throws,
                // current is not updated.
                entry.onEnter.run()
                holder.current = entry
                holder.onChanged.run()
            }

            KIND_RESOLVE_HANDLER -> {
                val registry = target as HandlerRegistry
                val resolved = payload as StateHolder
                synchronized(registry) {
                    // The snapshot is taken before resolved is added, so it holds only handlers
                    // that were already active; resolved is notified once on its own below and not
                    // a second time through the loop.
                    val handlersCopy = HashSet(registry.active)
                    registry.pending.remove(resolved)
                    registry.active.add(resolved)
                    val owner = resolved.current?.owner
                    // The key mapping is dropped when the current entry has no owner or the
                    // owner's flag is not active; a null current entry also gives a null owner and
                    // reaches this branch, where its null key skips the removal.
                    if (owner == null || !(owner.value as StateFlag).isActive()) {
                        val key = resolved.current?.key()
                        if (key != null) {
                            registry.byKey.remove(key)
                        }
                    }
                    // Notifications run while the registry lock is still held, so another thread
                    // needing the same lock waits until every handler has been notified.
                    registry.notifyHandler(resolved)
                    for (handler in handlersCopy) {
                        registry.notifyHandler(handler)
                    }
                }
            }

            // Passing false as the reschedule flag tells the job scheduler that this job is
            // finished and needs no retry.
            KIND_JOB_SCHEDULER_FINISHED -> {
                (target as JobInfoSchedulerService).jobFinished(payload as JobParameters?, false)
            }

            // The relay's delegate, not the relay itself, receives the success value, and the
            // delegate must also be a ResultRelay or the cast fails.
            KIND_RESULT_SUCCESS -> {
                ((target as ResultRelay).delegate as ResultRelay).success(payload)
            }

            KIND_JS_BRIDGE_MESSAGE -> {
                // The reply handler is built before the instance check but is used only when a
                // message is actually sent.
                val onReply = DispatchFunction(13)
                val callback = target as JavaScriptChannelImpl
                val api = callback.api
                val message = payload as String
                val registrar = api.registrar
                // If the callback object is not held by the instance manager, nothing is sent and
                // T0_2.D is called with the error code and message instead.
                if (!registrar.instanceManager.containsInstance(callback)) {
                    T0_2.D(
                        "missing-instance-error",
                        "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val codec = registrar.codec()
                    // A new channel is built for each message on the registrar's messenger and
                    // codec; the argument list carries the callback first and the message string
                    // second.
                    BasicMessageChannel(
                        registrar.binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                        codec,
                        null
                    ).send(listOf(callback, message), DispatchReply(17, onReply))
                }
            }

            KIND_ALBUM_PICKER_SELECTED -> {
                // Both values are cast as nullable, so a null selection or handler is passed on to
                // the static helper unchanged.
                `AlbumPickerHandler$createAlbumPickerListener$1`.e(target as String?, payload as AlbumPickerHandler?)
            }

            KIND_WECHAT_PREVIEW_EDIT -> {
                // Both preview kinds hand the view and the edit view to a static helper on the
                // view's own class.
                WeChatAlbumPickerPreviewView.b(target as WeChatAlbumPickerPreviewView?, payload as ImageEditView?)
            }

            KIND_WHATSAPP_PREVIEW_EDIT -> {
                WhatsAppAlbumPickerPreviewView.a(target as WhatsAppAlbumPickerPreviewView?, payload as ImageEditView?)
            }

            KIND_RUN_THEN_NEXT -> {
                val task = payload as Runnable
                val taskQueue = target as SerialTaskQueue
                try {
                    // The finally block schedules the next queued task even when this one throws,
                    // so one failing task cannot stall the queue; the exception still propagates
                    // after scheduling.
                    task.run()
                } finally {
                    taskQueue.scheduleNext()
                }
            }

            KIND_LOAD_URI -> {
                val uriLoader = target as UriLoader
                // pending is cleared before load runs, so it is already false while load executes
                // and stays false if load throws.
                uriLoader.pending = false
                uriLoader.load(payload as Uri?)
            }

            KIND_RTSP_HANDLE -> {
                val listener = target as SharedListener
                val lines = payload as ImmutableList<String>
                val connection = listener.client
                // lines[0] is read with no size check, so an empty list throws
                // IndexOutOfBoundsException here.
                val firstLine: CharSequence = lines[0]
                val statusLinePattern = RtspMessages.STATUS_LINE_PATTERN
                // A first line that matches the status-line pattern marks a response; anything
                // else is handled as a request sent by the server.
                val isResponse = statusLinePattern.matcher(firstLine).matches()
                val messageSender = connection.messageSender
                if (isResponse) {
                    val matcher = statusLinePattern.matcher(lines[0])
                    Preconditions.checkArgument(matcher.matches())
                    val statusCode = Integer.parseInt(matcher.group(1)!!)
                    var blankLineIndex = lines.indexOf("")
                    Preconditions.checkArgument(blankLineIndex > 0)
                    val headerLines = lines.subList(1, blankLineIndex)
                    val headerBuilder = ValueBuilder(13)
                    headerBuilder.addLines(headerLines)
                    val headers = HeaderSet(headerBuilder)
                    val joiner = Joiner.on(RtspMessages.LINE_SEPARATOR)
                    // Steps past the blank line; the remaining lines are joined with the protocol
                    // line separator to form the body, which is empty when the blank line comes
                    // last.
                    blankLineIndex++
                    val body = joiner.join(lines.subList(blankLineIndex, lines.size))
                    // A missing CSeq header makes the !! throw a NullPointerException, and a
                    // non-numeric one throws NumberFormatException.
                    val cSeq = Integer.parseInt(headers.value("CSeq")!!)
                    val pendingRequests = connection.pendingRequests
                    val request = pendingRequests[cSeq]
                    // A response whose CSeq matches no pending request is dropped without any
                    // error; a matched request is removed first, so a repeated response is
                    // ignored.
                    if (request != null) {
                        pendingRequests.remove(cSeq)
                        val sessionListener: SessionListener = connection.sessionListener
                        val method = request.method
                        // Every handled case returns from run, so only a ContentParseException or
                        // IllegalArgumentException thrown inside reaches the shared dispatchError
                        // call after the try.
                        val error: Exception = try {
                            // Non-200 statuses split four ways: 401 for authentication, 461 for
                            // transport, 301 or 302 for redirection, and any other code as an
                            // error naming the method and the code, so a 404 on a method 6 request
                            // dispatches that method's name followed by 404.
                            if (statusCode != 200) {
                                if (statusCode != 401) {
                                    if (statusCode != 461) {
                                        if (statusCode != 301 && statusCode != 302) {
                                            RtspConnection.dispatchError(connection, u_2(RtspMessages.methodName(method) + " " + statusCode))
                                            return
                                        }
                                        // A redirect resets the state to 0 unless it is -1, which
                                        // is left as it is.
                                        if (connection.state != -1) {
                                            connection.state = 0
                                        }
                                        val location = headers.value("Location")
                                        if (location == null) {
                                            sessionListener.onError("Redirection without new location.", null)
                                            return
                                        }
                                        // The redirect target replaces the connection URI, and
                                        // user info embedded in it replaces the stored credentials
                                        // only when present; method 2 is then resent to the new
                                        // URI with the current session id.
                                        val newUri = Uri.parse(location)
                                        connection.uri = newUri
                                        val credentials = RtspMessages.parseUserInfo(newUri)
                                        if (credentials != null) {
                                            connection.userInfo = credentials
                                        }
                                        val uri = connection.uri
                                        val sessionId = connection.sessionId
                                        messageSender.send(
                                            messageSender.buildRequest(
                                                2,
                                                sessionId,
                                                ImmutableMap.of("Accept", "application/sdp"),
                                                uri
                                            )
                                        )
                                        return
                                    }
                                    val errorMessage = RtspMessages.methodName(method) + " " + statusCode
                                    // On 461 the original request's Transport header picks the
                                    // error: for method 10 without TCP in it the error is
                                    // UdpTransportUnsupportedException, otherwise the generic one;
                                    // the !! requires that header on any request that got 461.
                                    val transport = request.headers.value("Transport")!!
                                    RtspConnection.dispatchError(
                                        connection,
                                        if (method == 10 && !transport.contains("TCP")) UdpTransportUnsupportedException(errorMessage) else u_2(errorMessage)
                                    )
                                    return
                                }
                                // A 401 allows a single retry: with credentials stored and no
                                // earlier attempt, the auth headers are parsed and the last
                                // request resent, then authorizationRequested makes a repeated 401
                                // go to the error path.
                                if (connection.userInfo != null && !connection.authorizationRequested) {
                                    val headerName = HeaderSet.canonicalName("WWW-Authenticate")
                                    val authHeaders = headers.multimap.get(headerName)
                                    if (authHeaders.isEmpty()) {
                                        throw ContentParseException.createMalformed(null, "Missing WWW-Authenticate header in a 401 response.")
                                    }
                                    // Stops at the first header whose scheme is 2.
                                    var i = 0
                                    // Each parsed header overwrites authInfo, so when no header
                                    // has scheme 2 the last one stays; for schemes [1, 2, 1] the
                                    // loop stops at the second header.
                                    while (i < authHeaders.size) {
                                        val authInfo = RtspMessages.parseAuthentication(authHeaders[i])
                                        connection.authInfo = authInfo
                                        if (authInfo.scheme == 2) {
                                            break
                                        }
                                        i++
                                    }
                                    messageSender.retryLast()
                                    connection.authorizationRequested = true
                                    return
                                }
                                RtspConnection.dispatchError(connection, u_2(RtspMessages.methodName(method) + " " + statusCode))
                                return
                            }
                            when (method) {
                                // A successful response to any of these methods needs no further
                                // handling.
                                1, 3, 7, 8, 9, 11, 12 -> return
                                2 -> {
                                    listener.onDescribeResponse(TaggedPair(27, headers, SdpParser.parse(body)))
                                    return
                                }
                                4 -> {
                                    // The method 6 branch below sets keepAliveMonitor; once it is
                                    // set, this response is ignored and no request follows.
                                    val publicMethods = ImmutableList.copyOf(RtspMessages.parsePublicHeader(headers.value("Public")))
                                    if (connection.keepAliveMonitor != null) {
                                        return
                                    }
                                    // An empty Public list counts as no restriction; only a
                                    // non-empty list that lacks method 2 ends with an error.
                                    if (!publicMethods.isEmpty() && !publicMethods.contains(2)) {
                                        sessionListener.onError("DESCRIBE not supported.", null)
                                        return
                                    }
                                    val uri = connection.uri
                                    val sessionId = connection.sessionId
                                    messageSender.send(
                                        messageSender.buildRequest(
                                            2,
                                            sessionId,
                                            ImmutableMap.of("Accept", "application/sdp"),
                                            uri
                                        )
                                    )
                                    return
                                }
                                5 -> {
                                    listener.onPauseResponse()
                                    return
                                }
                                6 -> {
                                    val range = headers.value("Range")
                                    // A missing Range header falls back to SessionTiming.DEFAULT,
                                    // and a malformed RTP-Info becomes an empty list, but a
                                    // malformed Range still throws to the shared error path.
                                    val timing = if (range == null) SessionTiming.DEFAULT else SessionTiming.parse(range)
                                    val trackTimings: ImmutableList<out Any> = try {
                                        val rtpInfo = headers.value("RTP-Info")
                                        if (rtpInfo == null) {
                                            ImmutableList.of<Any>()
                                        } else {
                                            TrackTimingParser.parseTrackTimings(connection.uri, rtpInfo)
                                        }
                                    } catch (e: ContentParseException) {
                                        ImmutableList.of<Any>()
                                    }
                                    val timings = ImmutableList.copyOf(trackTimings)
                                    val currentState = connection.state
                                    // The move to state 2 is allowed only from state 1 or 2; any
                                    // other state throws IllegalStateException, which is not among
                                    // the caught types and so leaves run.
                                    Preconditions.checkState(currentState == 1 || currentState == 2)
                                    connection.state = 2
                                    if (connection.keepAliveMonitor == null) {
                                        // The monitor fires at half the session timeout, so a
                                        // 60000 ms timeout gives a 30000 ms delay; the started
                                        // flag keeps it from being posted twice.
                                        val delayMs = connection.sessionTimeoutMs / 2L
                                        val monitor = KeepAlive(connection, delayMs)
                                        connection.keepAliveMonitor = monitor
                                        if (!monitor.started) {
                                            monitor.started = true
                                            monitor.handler.postDelayed(monitor, delayMs)
                                        }
                                    }
                                    connection.pendingSeekPositionUs = -9223372036854775807L
                                    // The start time is converted from milliseconds to
                                    // microseconds before it is reported together with the
                                    // per-track timings.
                                    connection.playbackListener.onPlayStarted(TimeUnits.msToUs(timing.startTimeMs), timings)
                                    return
                                }
                                10 -> {
                                    val session = headers.value("Session")
                                    val transport = headers.value("Transport")
                                    // Both headers are required, and the error thrown here is a
                                    // ContentParseException, so it reaches dispatchError.
                                    if (session == null || transport == null) {
                                        throw ContentParseException.createMalformed(null, "Missing mandatory session or transport header")
                                    }
                                    val sessionHeader = RtspMessages.parseSessionHeader(session)
                                    // Setup is rejected when the state is -1; otherwise the state
                                    // becomes 1, and the session id and timeout from the header
                                    // are stored before continueSetup is called.
                                    Preconditions.checkState(connection.state != -1)
                                    connection.state = 1
                                    connection.sessionId = sessionHeader.sessionId
                                    connection.sessionTimeoutMs = sessionHeader.timeoutMs
                                    connection.continueSetup()
                                    return
                                }
                                else -> throw IllegalStateException()
                            }
                        } catch (e: ContentParseException) {
                            e
                        } catch (e: IllegalArgumentException) {
                            e
                        }
                        // Reached only when parsing failed inside the try; the caught exception is
                        // wrapped and dispatched to the connection.
                        RtspConnection.dispatchError(connection, u_2(error))
                    }
                } else {
                    // A request from the server is answered with 405 Method Not Allowed.
                    val matcher = RtspMessages.REQUEST_LINE_PATTERN.matcher(lines[0])
                    // The method and URI are parsed only to check the request line; their results
                    // are not used, and every method gets the same 405 reply.
                    Preconditions.checkArgument(matcher.matches())
                    RtspMessages.parseMethod(matcher.group(1)!!)
                    Uri.parse(matcher.group(2)!!)
                    var blankLineIndex = lines.indexOf("")
                    Preconditions.checkArgument(blankLineIndex > 0)
                    val headerLines = lines.subList(1, blankLineIndex)
                    val headerBuilder = ValueBuilder(13)
                    headerBuilder.addLines(headerLines)
                    val headers = HeaderSet(headerBuilder)
                    val joiner = Joiner.on(RtspMessages.LINE_SEPARATOR)
                    blankLineIndex++
                    joiner.join(lines.subList(blankLineIndex, lines.size))
                    // The reply echoes the CSeq taken from the request's own headers.
                    var cSeq = Integer.parseInt(headers.value("CSeq")!!)
                    val owner = messageSender.payload as RtspConnection
                    val responseHeaders = ValueBuilder(owner.userAgent, owner.sessionId, cSeq)
                    val response = RtspExchange(405, HeaderSet(responseHeaders), "")
                    val responseHeaderSet = response.headers as HeaderSet
                    Preconditions.checkArgument(responseHeaderSet.value("CSeq") != null)
                    val builder = ImmutableList.builderWithExpectedSize<String>(4)
                    val status = response.number
                    // The reason phrase comes from a fixed table, and a status outside it throws
                    // IllegalArgumentException; here the status is always 405.
                    val reason = when (status) {
                        200 -> "OK"
                        461 -> "Unsupported Transport"
                        500 -> "Internal Server Error"
                        505 -> "RTSP Version Not Supported"
                        301 -> "Move Permanently"
                        302 -> "Move Temporarily"
                        400 -> "Bad Request"
                        401 -> "Unauthorized"
                        404 -> "Not Found"
                        405 -> "Method Not Allowed"
                        454 -> "Session Not Found"
                        455 -> "Method Not Valid In This State"
                        456 -> "Header Field Not Valid"
                        457 -> "Invalid Range"
                        else -> throw IllegalArgumentException()
                    }
                    // The reply is assembled as a status line, one "Name: value" line per header
                    // value, a blank line and the body; Locale.US keeps the format independent of
                    // the device locale.
                    builder.add("RTSP/1.0 " + status + " " + reason)
                    val headerValues = responseHeaderSet.multimap
                    val iterator = headerValues.map.keys.iterator()
                    while (iterator.hasNext()) {
                        val name = iterator.next()
                        val values = headerValues.get(name)
                        for (i in 0 until values.size) {
                            builder.add(String.format(Locale.US, "%s: %s", name, values[i]))
                        }
                    }
                    builder.add("")
                    builder.add(response.payload as String)
                    val message = builder.build()
                    owner.messageChannel.send(message)
                    // The sender's counter is raised to at least one past the server's CSeq, so
                    // counter 4 and server CSeq 7 give 8, and the counter never falls back to a
                    // number the server has used.
                    val lastNumber = messageSender.number
                    cSeq++
                    messageSender.number = Math.max(lastNumber, cSeq)
                }
            }

            KIND_GENERIC_CALLBACK -> {
                (target as Consumer).accept(payload)
            }

            KIND_STATE_UPDATE -> {
                (target as StateConsumer).consume(payload as StateUpdate?)
            }

            // The payload must be a non-null String here, or the cast throws.
            KIND_SHOW_HIGHLIGHT -> {
                (target as HighlightController).showHighlight(payload as String)
            }

            else -> {
                (target as FontCallback).onTypefaceLoaded(payload as Typeface?)
            }
        }
    }

    /**
     * These are the kind codes that run selects on; any other value, including a negative one,
     * reaches the Typeface branch, and KIND_RUN_SEND is the kind set by the secondary constructor.
     */
    companion object {
        private const val KIND_JOB_SCHEDULER_FINISHED = 0
        private const val KIND_RESULT_SUCCESS = 1
        private const val KIND_JS_BRIDGE_MESSAGE = 2
        private const val KIND_ALBUM_PICKER_SELECTED = 3
        private const val KIND_WECHAT_PREVIEW_EDIT = 4
        private const val KIND_WHATSAPP_PREVIEW_EDIT = 5
        private const val KIND_RUN_THEN_NEXT = 6
        private const val KIND_LOAD_URI = 7
        private const val KIND_RPC_PLUGIN_ATTACHED = 8
        private const val KIND_RUN_LOCKED = 9
        private const val KIND_COMPUTE_RESULT = 10
        private const val KIND_ENTER_STATE = 11
        private const val KIND_RESOLVE_HANDLER = 12
        private const val KIND_RTSP_HANDLE = 13
        private const val KIND_RUN_SEND = 14
        private const val KIND_GENERIC_CALLBACK = 15
        private const val KIND_STATE_UPDATE = 16
        private const val KIND_SHOW_HIGHLIGHT = 17
    }
}
