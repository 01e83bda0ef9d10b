package thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** What the grid's thumbnail loads share: the context they read through, results and their scope. */
class ThumbnailLoader(val context: Context) {
    // Thumbnails by media id, sized in KB up to an eighth of the heap.
    val bitmapCache = object : LruCache<Long, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: Long, value: Bitmap): Int = value.byteCount / 1024
    }

    // Ids whose load failed: they keep the placeholder and are not loaded again.
    val failedKeys: MutableSet<Long> = HashSet()

    // Loads run on the main thread as children of this Job; the supervisor keeps one failed load
    // from cancelling the others.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
