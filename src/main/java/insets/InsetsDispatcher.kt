package insets

import graphics.InsetValues

/** Tells its observers the window's insets when they change; it keeps the last values told. */
class InsetsDispatcher {
    var insets = InsetValues(0, 0, 0, 0)
    var insetsIgnoringVisibility = InsetValues(0, 0, 0, 0)
    val observers = ArrayList<InsetsObserver>()
}
