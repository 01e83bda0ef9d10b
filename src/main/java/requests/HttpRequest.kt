package requests

import com.google.android.datatransport.cct.internal.BatchedLogRequest
import java.net.URL

/** One upload: where it goes, the batch it carries and the API key, if any, sent with it. */
class HttpRequest(val url: URL, val requestBody: BatchedLogRequest, val apiKey: String?)
