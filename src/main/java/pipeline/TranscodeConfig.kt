package pipeline

/**
 * maxShortSide bounds the encoded frame's shorter side; bitrate is the requested H.264 bitrate in
 * bits per second.
 */
class TranscodeConfig(val maxShortSide: Int, val bitrate: Int)
