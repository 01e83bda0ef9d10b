// Stand-in for the device vendor's com.meizu.media.ProfileLevelUtils (not served by any registry).
package com.meizu.media

import android.media.MediaFormat

object ProfileLevelUtils {
    /**
     * The format's profile and level, 0 for a key it does not hold.
     */
    fun getProfileLevel(format: MediaFormat): Pair<Int, Int> =
        Pair(format.getInteger(MediaFormat.KEY_PROFILE, 0), format.getInteger(MediaFormat.KEY_LEVEL, 0))
}
