// Stand-in for the compat library's OnApplyWindowInsetsListener.
package androidx.core.view

import android.view.View

interface v_2 {
    /** Gets the insets applied to [view] and returns those that later listeners see. */
    fun w(view: View, insets: H0_2): H0_2
}
