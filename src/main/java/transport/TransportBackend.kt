package transport

import com.google.android.datatransport.cct.internal.BatchedLogRequest
import com.google.firebase.encoders.DataEncoder

/**
 * The settings that a batch upload uses: the read timeout in ms and the encoder that writes the
 * batch as JSON.
 */
class TransportBackend(
    val readTimeout: Int = 130000,
    val dataEncoder: DataEncoder = BatchedLogRequest.createDataEncoder()
)
