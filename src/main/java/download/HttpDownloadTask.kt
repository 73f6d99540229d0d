package download

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

class HttpDownloadTask : DownloadTask {

    constructor(url: String) : super(url)

    constructor(url: String, listener: DownloadListener?) : super(url, listener)

    override fun fetchBytes(): ByteArray {
        // Blocking call; the whole body is read into memory. An error status throws, as a failed
        // connection does.
        return OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            response.body!!.bytes()
        }
    }
}
