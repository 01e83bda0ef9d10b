package ui

import android.view.View

/** A screen whose [translatedView] is moved up out of the way of the keyboard and navigation bar. */
class InsetAwareHost(val translatedView: View)
