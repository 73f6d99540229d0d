/*
 * fetch builds a request for the tour list URL with the headers from AuthHelper and enqueues it on
 * a shared OkHttpClient, whose worker thread receives the result. Each outcome is posted to the
 * main looper, so the Callback methods run on the main thread.
 */
package app.network

import android.os.Handler
import android.os.Looper
import app.config.AuthHelper
import app.sight.ApiUrls
import okhttp3.Call
import okhttp3.Callback as OkCallback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException

/**
 * Fetches the tour list from the API (with the app's Basic auth) and reports it on the main
 * thread: the JSON array, an error text, or that the server could not be reached.
 */
class HttpTransport {
    interface Callback {
        fun onSuccess(response: JSONArray)
        fun onError(message: String)
        fun onNetworkError(url: String)
    }

    fun fetch(callback: Callback) {
        val url = ApiUrls.tourListUrl()
        val request = Request.Builder().url(url)
            .apply { AuthHelper.getAuthHeaders().forEach { (name, value) -> header(name, value) } }
            .build()
        val mainThread = Handler(Looper.getMainLooper())
        client.newCall(request).enqueue(object : OkCallback {
            // I/O failures such as no connection or a timeout arrive here, and they report only
            // the URL, not the exception.
            override fun onFailure(call: Call, e: IOException) {
                mainThread.post { callback.onNetworkError(url) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read and the response closed first, so an error status still carries
                // its text; a missing body becomes an empty string.
                val body = response.use { it.body?.string().orEmpty() }
                // result is either the parsed array or an error text. A 404 gives "HTTP 404: "
                // plus the body, and a successful body that is not a JSON array gives the parser's
                // message.
                val result = if (!response.isSuccessful) {
                    "HTTP ${response.code}: $body"
                } else try {
                    JSONArray(body)
                } catch (e: JSONException) {
                    e.message.orEmpty()
                }
                mainThread.post {
                    if (result is JSONArray) callback.onSuccess(result) else callback.onError(result as String)
                }
            }
        })
    }

    private companion object {
        /**
         * One client for all instances, so every call shares its connection pool and threads.
         */
        val client = OkHttpClient()
    }
}
