package insets

import graphics.InsetValues

/** Tells its observers the window's insets when they change; it keeps the last values told. */
class InsetsDispatcher {
    var insets = InsetValues.NONE
    var insetsIgnoringVisibility = InsetValues.NONE
    val observers = ArrayList<InsetsObserver>()
}
