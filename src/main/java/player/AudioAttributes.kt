package player

/** How the audio is used (the platform's AudioAttributes usage value). */
class AudioAttributes(val usage: Int)
