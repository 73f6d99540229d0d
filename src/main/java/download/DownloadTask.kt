/*
 * Runs a subclass's byte fetch either on a new background thread or on the caller's thread,
 * tracked by a running flag. startAsync lazily builds one shared Runnable that clears the flag
 * when fetchBytes returns or throws. fetch and stop act only on the current flag state.
 */
package download

import task.AbstractTask

abstract class DownloadTask(val url: String, open val listener: DownloadListener? = null) : AbstractTask(), Download {

    private var running: Boolean = false
    private var thread: Thread? = null
    private var task: Runnable? = null

    open val isRunning: Boolean get() = running

    override fun reset() {
        running = false
        thread = null
        task = null
    }

    /**
     * Returns false without starting anything while running; the same Runnable is reused by later
     * starts until reset or finalize clears it.
     */
    open fun startAsync(): Boolean {
        return if (!running) {
            synchronized(this) {
                if (task == null) {
                    task = Runnable { try { fetchBytes() } finally { running = false } }
                }
                running = true
                thread = Thread(task)
                thread!!.start()
            }
            true
        } else false
    }

    protected fun setRunning(value: Boolean) {
        running = value
    }

    override fun finalize() {
        thread = null
        task = null
    }

    protected abstract fun fetchBytes(): ByteArray

    override fun fetch(): ByteArray? {
        // Returns null rather than fetching while an async run is flagged; the monitor serializes
        // this with startAsync and stop.
        return if (!running) synchronized(this) {
            fetchBytes()
        } else null
    }

    /**
     * Does not interrupt the thread, so fetchBytes runs on to completion after onStopped is
     * called.
     */
    override fun stop(): Boolean {
        return if (running) {
            synchronized(this) {
                running = false
                thread = null
                listener?.onStopped(url)
            }
            true
        } else {
            false
        }
    }
}
