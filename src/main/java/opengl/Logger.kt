package opengl

import android.util.Log

/** Debug log of the OpenGL support checks. */
object Logger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
