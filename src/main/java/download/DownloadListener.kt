package download

/** Told when a download of a URL is stopped. */
fun interface DownloadListener {
    fun onStopped(url: String)
}
