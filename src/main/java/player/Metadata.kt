package player

/** Timed metadata found in the stream. */
class Metadata(val entries: List<Any>)
