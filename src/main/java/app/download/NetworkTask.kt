/*
 * Base composite task for HTTP requests, holding the URL, manual flag, request headers and
 * response metadata.
 */
package app.download

import rs.lib.mp.task.CompositeTask

abstract class NetworkTask (
    val url: String
): CompositeTask() {
    var manual = false
    var content: String? = null
    var error2: Exception? = null
    var responseHeaders: Map<String, String>?  = null
    var contentType: String?  = null
    var headers: Map<String, String> = emptyMap()

    companion object
}
