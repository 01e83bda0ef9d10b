/*
 * Tests DispatchRunnable one kind at a time, checking the effect each kind has on its target and
 * payload. The kinds covered are 0, 1, 3 to 5, 7, 9, 11, 12 and 15 to 18; kind 15 also runs nested
 * inside kind 9. Callbacks append to got, so order and payloads are asserted afterwards.
 */
package app.dispatch

import android.graphics.Typeface
import android.net.Uri
import android.widget.TextView
import androidx.compose.ui.node.d0_2
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import common.ValueBuilder
import core.StateUpdate
import fonts.FontCallback
import highlights.HighlightController
import io.trtc.tuikit.albumpickercore.api.ImageEditView
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerHandler
import io.trtc.tuikit.atomicx.albumpicker.view.likewechat.WeChatAlbumPickerPreviewView
import io.trtc.tuikit.atomicx.albumpicker.view.likewhatsapp.WhatsAppAlbumPickerPreviewView
import java.io.ByteArrayInputStream
import loader.UriLoader
import messaging.MethodResult
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import playback.LockedState
import playback.PlaybackController
import queue.SerialTaskQueue
import registry.HandlerRegistry
import results.ResultRelay
import state.StateEntry
import state.StateFlag
import state.StateHolder
import ui.StateConsumer
import util.Consumer

@RunWith(RobolectricTestRunner::class)
class DispatchKindsTest {
    private val got = mutableListOf<Any?>()

    private fun run(kind: Int, target: Any?, payload: Any?) = DispatchRunnable(kind, target, payload).run()

    @Test
    fun jobFinishesWithoutReschedule() {
        // Under Robolectric, kind 0 must finish the job without asking for a reschedule.
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        run(0, service, null)
        val shadow = Shadow.extract<ShadowJobService>(service)
        assertTrue(shadow.isJobFinished && !shadow.isRescheduleNeeded)
    }

    @Test
    fun relayHandsOnSuccess() {
        val result = object : MethodResult {
            override fun success(result: Any?) { got += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = fail()
            override fun notImplemented() = fail()
        }
        // Success passes through both nested relays and reaches the inner result exactly once.
        run(1, ResultRelay(ResultRelay(result)), "v")
        assertEquals(listOf("v"), got)
    }

    @Test
    fun pickedResultAndEditViewsReachTheirTargets() {
        val context = RuntimeEnvironment.getApplication()
        val wechat = WeChatAlbumPickerPreviewView(context)
        val whatsapp = WhatsAppAlbumPickerPreviewView(context)
        val edits = listOf(ImageEditView(context), ImageEditView(context))
        // For kind 3 the target is the picked value and the payload is the handler that receives
        // it.
        run(3, "picked", AlbumPickerHandler { got += it })
        // Kinds 4 and 5 add the edit view into the preview view, which the parent check confirms.
        run(4, wechat, edits[0])
        run(5, whatsapp, edits[1])
        assertEquals(listOf("picked"), got)
        assertEquals(listOf(wechat, whatsapp), edits.map { it.parent })
    }

    @Test
    fun queueAdvancesPastAThrowingTask() {
        val submitted = ArrayList<Runnable>()
        // The executor only stores what it is given, so the test decides when each task runs.
        val queue = SerialTaskQueue { submitted += it }
        queue.execute { got += 1; throw IllegalStateException() }
        queue.execute { got += 2 }
        // The second task waits until the first has run.
        assertEquals(1, submitted.size)
        // The first task throws, yet running it still submits the next one, so the queue does not
        // stall.
        assertThrows(IllegalStateException::class.java) { submitted[0].run() }
        submitted[1].run()
        assertEquals(listOf(1, 2), got)
    }

    @Test
    fun uriLoadFeedsTheConsumer() {
        val uri = Uri.parse("content://media/1")
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2)))
        val loader = UriLoader(resolver) { got += it }
        // pending is set first so the check shows that kind 7 clears it.
        loader.pending = true
        // Kind 7 reads the whole stream for the URI and hands the bytes to the consumer.
        run(7, loader, uri)
        assertFalse(loader.pending)
        assertArrayEquals(byteArrayOf(1, 2), got.single() as ByteArray)
    }

    @Test
    fun wrappedTaskRunsUnderTheVerifiedLock() {
        val state = LockedState()
        val controller = PlaybackController()
        // Kind 9 runs the nested kind-15 task, which records whether state.lock is held at that
        // moment; the controller counts one run.
        run(9, d0_2(state, controller), DispatchRunnable(15, Consumer { got += Thread.holdsLock(state.lock) }, null))
        assertEquals(listOf(true), got)
        assertEquals(1, controller.runs.get())
    }

    @Test
    fun enteredStateIsSeenOnlyByOnChanged() {
        lateinit var holder: StateHolder
        lateinit var entry: StateEntry
        // lateinit lets the two callbacks refer to each other.
        holder = StateHolder { got += "changed ${holder.current === entry}" }
        entry = StateEntry({ got += "enter ${holder.current === entry}" }, null, null)
        run(11, holder, entry)
        // The enter callback runs before the holder's current is set, and onChanged runs after.
        assertEquals(listOf("enter false", "changed true"), got)
    }

    @Test
    fun resolvedIsNotifiedFirstAndKeyKeptByActiveOwner() {
        fun holder(key: String, owner: ValueBuilder?) = StateHolder { got += key }.apply { current = StateEntry({}, owner, key) }
        val registry = HandlerRegistry()
        val active = holder("a", null).also { registry.active += it }
        val resolved = holder("r", null).also { registry.pending += it }
        // The resolved holder's key must be gone from byKey once kind 12 has run.
        registry.byKey["r"] = 1
        // Kind 12 moves resolved from pending to active, notifies it before the already active
        // holder, and clears its key.
        run(12, registry, resolved)
        assertEquals(listOf("r", "a"), got)
        assertEquals(setOf(active, resolved), registry.active)
        assertTrue(registry.pending.isEmpty() && registry.byKey.isEmpty())
        registry.byKey["k"] = 2
        // An owner built with a true flag keeps its key "k" in byKey.
        run(12, registry, holder("k", ValueBuilder(12, StateFlag(true))))
        assertEquals(setOf("k"), registry.byKey.keys)
    }

    @Test
    fun callbacksGetTheirPayloads() {
        val update = object : StateUpdate {}
        val view = TextView(RuntimeEnvironment.getApplication())
        run(15, Consumer { got += it }, "s")
        run(16, StateConsumer { got += it }, update)
        // Kind 17 writes the id into the controller's view instead of into got.
        run(17, HighlightController(view), "id7")
        run(18, FontCallback { got += it }, Typeface.DEFAULT)
        assertEquals(listOf("s", update, Typeface.DEFAULT), got)
        assertEquals("id7", view.text.toString())
    }
}
