// Stand-in for the compat library's ViewCompat: only performReceiveContent (i).
package androidx.core.view

import android.view.ContentInfo
import android.view.View

object U_2 {
    /**
     * Hands [payload] to [view]'s content receiver and returns what it left, null when it took
     * everything. Below API 31 there is no platform receiver, so nothing is taken.
     */
    @JvmStatic
    fun i(view: View, payload: Any): Any? =
        if (payload is ContentInfo) view.performReceiveContent(payload) else payload
}
