/*
 * Times out socket I/O by closing the Socket and reports the timeout as a SocketTimeoutException,
 * attaching the underlying cause when one is given.
 */
package okio

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level

/**
 * An [AsyncTimeout] that closes its [java.net.Socket] when it times out.
 */
internal class SocketAsyncTimeout(
        private val socket: Socket
        ) : AsyncTimeout() {
    override fun newTimeoutException(cause: IOException?): IOException =
            SocketTimeoutException("timeout").also {
                if (cause != null) {
                    it.initCause(cause)
                }
            }

    /**
     * Closing wakes any thread blocked on the socket. Close failures are logged rather than
     * thrown. An AssertionError is swallowed only when isAndroidGetsocknameError is true, and is
     * rethrown otherwise.
     */
    override fun timedOut() {
        try {
            socket.close()
        } catch (e: Exception) {
            logger.log(
                    Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (ae: AssertionError) {
            if (ae.isAndroidGetsocknameError) {
                logger.log(
                        Level.WARNING, "Failed to close timed out socket $socket", ae)
            } else {
                throw ae
            }
        }
    }
}
