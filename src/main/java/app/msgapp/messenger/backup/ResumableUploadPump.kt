/*
 * Runs a chunked resumable upload through caller-supplied send and probe callbacks until a reply
 * carries an upload id. After an IOException it backs off and then uses probe instead of send to
 * learn the committed offset. check runs at the start of every loop and after each failure. The
 * companion's offset() turns a "bytes=0-N" range into the next byte to send.
 */
package app.msgapp.messenger.backup

import java.io.IOException
import java.io.InterruptedIOException

class ResumableUploadPump(
    private val check: () -> Unit, private val sleep: (Long) -> Unit = Thread::sleep) {
    data class Reply(val offset: Long, val id: String? = null)
    companion object {
        /**
         * A null range means no bytes are committed yet; "bytes=0-99" with size 200 gives 100.
         */
        fun offset(range: String?, size: Long): Long {
            if (range == null) return 0L
            val end = Regex("bytes=0-([0-9]+)").matchEntire(range)?.groupValues?.get(1)
                ?.toLongOrNull() ?: throw IllegalArgumentException("Invalid upload range")
            require(end >= 0 && end < size)
            return end + 1
        }
    }
    fun run(size: Long, chunk: Int, send: (Long, Int) -> Reply, probe: () -> Reply): String {
        require(size > 0 && chunk > 0)
        var offset = 0L; var query = false; var retries = 0; var noProgress = 0
        while (true) {
            check()
            val reply = try {
                // The last chunk is cut to the bytes left: size 10, chunk 4, offset 8 sends 2.
                if (query) probe() else send(offset, minOf(chunk.toLong(),
                    size - offset).toInt())
            } catch (failure: IOException) {
                check()
                // A real thread interrupt is rethrown at once instead of being retried.
                if (failure is InterruptedIOException &&
                    Thread.currentThread().isInterrupted) throw failure
                // Exponential backoff, then ask the server how far the upload got.
                if (++retries > 4) throw failure
                // Waits 500, 1000, 2000 and 4000 ms; the fifth failure in a row is rethrown.
                sleep(500L shl (retries - 1)); query = true; continue
            }
            // The acknowledged offset may not move backwards or past the end of the file.
            require(offset <= reply.offset && reply.offset <= size) { "Invalid acknowledged offset" }
            reply.id?.let {
                // An id is accepted only when the whole file is acknowledged.
                require(reply.offset == size && it.matches(Regex("[A-Za-z0-9_-]{1,256}"))); return it }
            require(reply.offset < size) { "Missing completed upload response" }
            // Five replies in a row with no advance stop the upload; any advance resets both
            // counters.
            if (reply.offset == offset) { if (++noProgress > 4) throw IOException("Upload made no progress") } else { offset = reply.offset; retries = 0; noProgress = 0 }
            query = false
        }
    }
}
