package transport

import java.net.URL

/** The outcome of one upload: the status code, where a redirect points, and the wait before the next request in ms. */
class HttpResponse(val code: Int, val redirectUrl: URL?, val nextRequestMillis: Long)
