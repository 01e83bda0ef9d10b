package insets

import androidx.core.graphics.Insets

/** Is told the window's insets: both values are set before [onInsetsChanged] runs. */
abstract class InsetsObserver {
    var insets = Insets.NONE
    var insetsIgnoringVisibility = Insets.NONE

    abstract fun onInsetsChanged()
}
