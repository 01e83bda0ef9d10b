// Stand-in for a player event of media3's ExoPlayer that reads the player's media metadata (b.T).
package androidx.media3.exoplayer

import player.MediaMetadata

class y_2(@JvmField val b: Player) {
    /** The player whose current media metadata is [T]. */
    class Player(@JvmField var T: MediaMetadata)
}
