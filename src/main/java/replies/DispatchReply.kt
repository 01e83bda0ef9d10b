package replies

import com.google.android.gms.internal.play_billing.T0_2
import messaging.Reply

/**
 * A reply in the shape of DispatchRunnable: the kind picks how the decoded reply reaches the
 * callback. Kind 17, a call that returns nothing: a list of one or none is success (null), a
 * list [code, message, details] an error, and anything else means the channel did not answer.
 */
class DispatchReply(@JvmField val kind: Int, @JvmField val callback: (Throwable?) -> Unit) : Reply {
    override fun reply(o: Any?) {
        when (kind) {
            17 -> callback(
                when {
                    o !is List<*> -> T0_2.D("channel-error", "Unable to establish connection on channel.", "")
                    o.size > 1 -> T0_2.D(o[0] as String, o[1] as String?, o.getOrNull(2))
                    else -> null
                }
            )
        }
    }
}
