package player

import com.google.common.collect.k0_2
import cues.CueGroup

/** Learns of a player's changes; callers implement the callbacks they need. */
interface PlayerListener {
    fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}

    fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}

    fun onCues(cueGroup: CueGroup) {}

    /** The cues as a plain list. */
    fun onCues(cues: k0_2) {}

    fun onMetadata(metadata: Metadata) {}
}
