package insets

import androidx.core.graphics.Insets

/** Tells its observers the window's insets when they change; it keeps the last values told. */
class InsetsDispatcher {
    var insets = Insets.NONE
    var insetsIgnoringVisibility = Insets.NONE
    val observers = ArrayList<InsetsObserver>()
}
