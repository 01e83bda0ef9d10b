/*
 * Pairs a getFrameAtTime seek option with its log label: nearest sync frame, or nearest frame.
 */
package app.syvoza

import android.media.MediaMetadataRetriever

/** 采样方式：[option] 交给 getFrameAtTime，[label] 用于日志。 */
enum class SamplingMode(val option: Int, val label: String) {
    SYNC(MediaMetadataRetriever.OPTION_CLOSEST_SYNC, "sync"),
    EXACT(MediaMetadataRetriever.OPTION_CLOSEST, "exact"),
}
