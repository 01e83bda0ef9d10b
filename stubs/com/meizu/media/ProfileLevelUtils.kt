// Stand-in for the device vendor's com.meizu.media.ProfileLevelUtils (not served by any registry).
package com.meizu.media

import android.media.MediaFormat

object ProfileLevelUtils {
    /**
     * The format's profile and level, 0 for a key it does not hold.
     */
    fun getProfileLevel(format: MediaFormat): Pair<Int, Int> = Pair(value(format, MediaFormat.KEY_PROFILE), value(format, MediaFormat.KEY_LEVEL))

    // getInteger with a default exists only from API 29.
    private fun value(format: MediaFormat, key: String) = if (format.containsKey(key)) format.getInteger(key) else 0
}
