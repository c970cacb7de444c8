/*
 * Fetches text by running a nested GET task that copies the response's content type, headers and
 * body text back into this outer task.
 */
package app.download

import okhttp3.Response
import rs.lib.mp.task.NoOpTask

class HttpGetGroupTask(url: String) : TextTask(url) {
    private val task = NoOpTask()

    protected override fun doInit() {
        val o = HttpGetTextTask(this, url)
        o.headers = this.headers
        o.manual = this.manual
        o.content = text
        add(o)
    }

    class HttpGetTextTask(private val host: TextTask, url: String) : HttpGetTask(url) {

        /**
         * Runs on OkHttp's callback thread before completion is posted, so host fields are set
         * first.
         */
        override fun parseResponse(response: Response) {
            host.contentType = this.contentType
            host.responseHeaders = this.responseHeaders
            host.text = checkNotNull(response.body).string()
        }
    }
}
