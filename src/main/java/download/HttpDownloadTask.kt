package download

import okhttp3.OkHttpClient
import okhttp3.Request

class HttpDownloadTask : DownloadTask {

    constructor(url: String) : super(url)

    constructor(url: String, listener: DownloadListener?) : super(url, listener)

    override fun fetchBytes(): ByteArray {
        // Blocking call; the whole body is read into memory.
        return OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.bytes()
    }
}
