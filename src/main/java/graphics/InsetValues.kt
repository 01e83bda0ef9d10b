package graphics

/** Insets on each side of a rectangle, in pixels. */
data class InsetValues(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    companion object {
        /** The larger inset on each side. */
        @JvmStatic
        fun max(a: InsetValues, b: InsetValues) = InsetValues(
            Math.max(a.left, b.left), Math.max(a.top, b.top), Math.max(a.right, b.right), Math.max(a.bottom, b.bottom)
        )
    }
}
