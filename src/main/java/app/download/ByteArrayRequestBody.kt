package app.download

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.ByteArrayInputStream

/**
 * Wraps data byte array with a callback able to make observations ie. for the progress.
 *
 * @param data byte data sent out
 * @param callback provides callbacks for start/progress/complete events
 * @param mediaType specifies the content type
 **/
class ByteArrayRequestBody(private val data: ByteArray, private val callback: ProgressListener, private val mediaType: MediaType) : RequestBody() {

    override fun contentLength(): Long = data.size.toLong()

    override fun contentType(): MediaType? = mediaType

    override fun writeTo(sink: BufferedSink) {
        var uploaded = 0L
        // Chunk size of the copy buffer, so progress fires about once per 2048 bytes; a 5000 byte
        // array gives three reads of 2048, 2048 and 904.
        val reportRate = 2048
        val total = data.size.toLong()
        val buffer = ByteArray(reportRate)
        callback.onStart()
        ByteArrayInputStream(data).use { input ->
            var read: Int
            // Progress is reported before the count is increased, so each report gives the bytes
            // already written, starting at 0; the final total is never reported here, so
            // onComplete marks the end.
            while (input.read(buffer).also { read = it } != -1) {
                callback.onProgress(uploaded, total)
                uploaded += read.toLong()
                sink.write(buffer, 0, read)
            }
        }
        callback.onComplete()
    }

    companion object
}
