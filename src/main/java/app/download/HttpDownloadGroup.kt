/*
 * Runs one HTTP GET as the only child of a bytes task. doInit copies the group's headers, manual
 * flag, content and result into a single item. The item's response parsing writes the content
 * type, headers and full body bytes back onto the group, then passes the bytes to result.
 */
package app.download

import okhttp3.Response

class HttpDownloadGroup(url: String) : BytesTask(url) {
    override fun doInit() {
        val item = HttpDownloadItem(this, url)
        item.headers = headers
        item.manual = manual
        item.content = content
        item.result = result
        add(item)
    }

    class HttpDownloadItem(private val host: BytesTask, url: String) : HttpGetTask(url) {
        override fun parseResponse(response: Response) {
            host.contentType = contentType
            host.responseHeaders = responseHeaders
            val body = response.body
            val inputStream = body?.byteStream()
            host.bytes = inputStream?.let { it.readBytes() }
            val bytes = host.bytes
            if (bytes != null) {
                result?.process(bytes)
            }
        }
    }
}
