package insets

import graphics.InsetValues

/** Is told the window's insets: both values are set before [onInsetsChanged] runs. */
abstract class InsetsObserver {
    var insets = InsetValues(0, 0, 0, 0)
    var insetsIgnoringVisibility = InsetValues(0, 0, 0, 0)

    abstract fun onInsetsChanged()
}
