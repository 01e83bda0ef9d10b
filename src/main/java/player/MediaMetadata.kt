package player

/** What is known about the media playing. */
class MediaMetadata(val title: CharSequence?)
