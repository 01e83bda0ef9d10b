package cues

/** The cues shown together at one time. */
class CueGroup(val cues: List<CharSequence>)
