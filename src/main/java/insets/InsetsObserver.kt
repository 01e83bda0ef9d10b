package insets

import graphics.InsetValues

/** Is told the window's insets: both values are set before [onInsetsChanged] runs. */
abstract class InsetsObserver {
    var insets = InsetValues.NONE
    var insetsIgnoringVisibility = InsetValues.NONE

    abstract fun onInsetsChanged()
}
