package download

/** A download that can be run and stopped. */
interface Download {
    /** Fetches the data; null while the download is running elsewhere. */
    fun fetch(): ByteArray?

    /** Stops the running download; false when none was running. */
    fun stop(): Boolean
}
