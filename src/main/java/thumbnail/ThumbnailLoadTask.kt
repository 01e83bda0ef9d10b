package thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import io.trtc.tuikit.albumpickercore.api.AlbumPickerMediaType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One thumbnail load, launched in the loader's scope: decodes the image, or takes a video's first
 * frame, off the main thread, then caches it and shows it on the main thread. Kotlin takes this
 * (CoroutineScope) -> Unit type for launch's CoroutineScope.() -> Unit block.
 */
class ThumbnailLoadTask(
    val isVideo: Boolean,
    val loader: ThumbnailLoader,
    val key: Long,
    val uri: Uri,
    val type: AlbumPickerMediaType,
    val imageView: ImageView
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val bitmap = try {
            withContext(Dispatchers.IO) { if (isVideo) loadVideoFrame() else loadImage() }
        } catch (e: CancellationException) {
            // A cancelled load is no failure: a later bind may load the key again.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Loading the $type thumbnail of $uri failed", e)
            null
        }
        if (bitmap == null) {
            // The placeholder that bindMedia set stays.
            loader.failedKeys.add(key)
            return
        }
        loader.bitmapCache.put(key, bitmap)
        imageView.setImageBitmap(bitmap)
    }

    private fun loadImage(): Bitmap? =
        loader.context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

    // The retriever is AutoCloseable only from API 29, so it is released by hand.
    private fun loadVideoFrame(): Bitmap? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(loader.context, uri)
            return retriever.getFrameAtTime(0)
        } finally {
            retriever.release()
        }
    }

    companion object {
        private const val TAG = "ThumbnailLoadTask"
    }
}
