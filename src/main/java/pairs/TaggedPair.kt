package pairs

/** Two values carried together under an int tag. */
class TaggedPair(@JvmField val tag: Int, @JvmField val first: Any?, @JvmField val second: Any?)
