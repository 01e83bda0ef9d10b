package player

import com.google.common.collect.ImmutableList
import cues.CueGroup

/** Learns of a player's changes; callers implement the callbacks they need. */
interface PlayerListener {
    fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}

    fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}

    fun onCues(cueGroup: CueGroup) {}

    /** The cues as a plain list. */
    fun onCues(cues: ImmutableList<*>) {}

    fun onMetadata(metadata: Metadata) {}
}
