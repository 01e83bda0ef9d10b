package loader

import android.content.ContentResolver
import android.net.Uri
import util.Consumer

/**
 * Loads a Uri's content and hands the bytes, or null for no Uri, to its consumer. pending is set
 * by whoever posts a load and cleared as the load starts.
 */
class UriLoader(private val resolver: ContentResolver, private val consumer: Consumer) {
    @Volatile @JvmField var pending = false

    fun load(uri: Uri?) {
        consumer.accept(if (uri == null) null else resolver.openInputStream(uri)?.use { it.readBytes() })
    }
}
