package app.network

/**
 * The state of data being loaded: still loading, loaded, failed, or not reachable for want of a
 * network (with what the cache holds instead).
 */
sealed class Resource<T>(val data: T? = null, val message: String? = null) {
    class Loading<T> : Resource<T>()
    class Success<T>(data: T) : Resource<T>(data)
    class Error<T>(message: String) : Resource<T>(message = message)
    class NoNetwork<T>(message: String, data: T?) : Resource<T>(data, message)
}
