package graphics

/** Insets on each side of a rectangle, in pixels: the platform's Insets, whose max takes the larger side by side. */
typealias InsetValues = android.graphics.Insets
