/*
 * Wraps another RequestBody and reports upload progress to an optional listener as bytes reach the
 * network sink. writeTo wraps the sink in ProgressSink, buffers it, lets the delegate write, then
 * flushes so the last buffered bytes are counted.
 */
package app.download

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer
import java.io.IOException

/**
 * Wraps a request body
 * @param delegate another request body to wrap
 **/
class ProgressRequestBody(private val delegate: RequestBody, private val listener: ProgressListener?) : RequestBody() {

    private var countingSink: ProgressSink? = null

    inner class ProgressSink(delegate: Sink) : ForwardingSink(delegate) {

        private var bytesWritten = 0L
        override fun write(source: Buffer, byteCount: Long) {
            // onStart fires once, before the first bytes are passed on.
            if (bytesWritten == 0L) {
                listener?.onStart()
            }
            super.write(source, byteCount)
            // Flushing after each write makes the reported count match bytes pushed down.
            flush()

            bytesWritten += byteCount
            listener?.onProgress(bytesWritten, contentLength())

            // onComplete fires only on an exact match with contentLength, so it never fires when
            // the length is unknown (-1).
            if (bytesWritten == contentLength()) {
                listener?.onComplete()
            }
        }
    }

    override fun contentLength(): Long {
        return delegate.contentLength()
    }

    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    @Throws(IOException::class) override fun writeTo(sink: BufferedSink) {
        val progressSink = ProgressSink(sink)
        countingSink = progressSink
        val bufferedSink = progressSink.buffer()
        delegate.writeTo(bufferedSink)
        bufferedSink.flush()
    }

}
