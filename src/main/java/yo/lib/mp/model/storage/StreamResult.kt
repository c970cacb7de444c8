/*
 * Pairs an opened stream with the error that prevented opening it; error() builds a failure with
 * no stream and the generic "error" code.
 */
package yo.lib.mp.model.storage

import rs.lib.mp.RsError

data class StreamResult(val stream: Any?, val error: RsError?) {
    companion object {
        fun error(message: String): StreamResult {
            return StreamResult(null, RsError("error", message))
        }
    }
}
