/*
 * Wraps a ResponseBody so each read of its source reports download progress, to a Task2 posted
 * through the thread controller and to an optional percentage callback. The counting source is
 * built lazily on the first source() call and then reused, so a single counter covers all reads.
 */
package app.download

import app.core.Clock
import app.core.Log2
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import rs.lib.mp.task.Task2
import java.io.IOException

class ProgressResponseBody(
    private val progressTask: Task2?,
    private val responseBody: ResponseBody,
    private val progressCallback: ((Int) -> Unit)? = null
) : ResponseBody() {

    private val bufferedSource: BufferedSource by lazy {
        wrapSource(responseBody.source()).buffer()
    }

    override fun contentLength() = responseBody.contentLength()

    override fun contentType() = responseBody.contentType()

    override fun source() = bufferedSource

    private fun wrapSource(source: Source): Source {
        return ProgressSource(source)
    }

    private inner class ProgressSource(source: Source) :
            ForwardingSource(source) {
        var bytesRead = 0
        @Throws(IOException::class)
        override fun read(sink: Buffer, byteCount: Long): Long {
            val read = super.read(sink, byteCount)
            // A read of -1 marks end of stream and adds nothing to the count.
            if (read != -1L) {
                bytesRead += read.toInt()
            }

            // The posted block reads bytesRead when it runs, so it may report a later count than
            // this read produced.
            progressTask?.let { task -> Clock.getThreadController().post {
                Log2.i("main-progress $bytesRead/${contentLength()}")
                task.progress(bytesRead, contentLength().toInt())
            } }
            // Percent from bytes read over contentLength, e.g. 512 of 2048 gives 25; the callback
            // runs on every read, including the final one.
            val progress: Int = ((bytesRead.toFloat() / contentLength() * 100).toInt())
            progressCallback?.invoke(progress)
            return read
        }
    }
}
