// Stand-in for the compat library's WindowInsetsCompat, over the platform's WindowInsets.
package androidx.core.view

import android.graphics.Insets
import android.view.WindowInsets

class H0_2(insets: WindowInsets) {
    /** The insets by type mask (the values of WindowInsets.Type). */
    @JvmField
    val a = Impl(insets)

    class Impl(private val insets: WindowInsets) {
        /** The visible insets of the types in [typeMask]. */
        fun h(typeMask: Int): Insets = insets.getInsets(typeMask)

        /** The insets of the types in [typeMask], shown or not; the platform refuses the IME here. */
        fun i(typeMask: Int): Insets = insets.getInsetsIgnoringVisibility(typeMask)
    }
}
