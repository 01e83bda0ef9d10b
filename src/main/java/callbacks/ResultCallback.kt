package callbacks

/** Receives the outcome of a host API call; the host program hands it in with the call. */
fun interface ResultCallback {
    fun onResult(result: Result<Any?>)
}
