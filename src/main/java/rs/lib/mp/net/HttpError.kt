/*
 * Wraps an HTTP failure as an RsError tagged "httpError" and keeps the numeric status code.
 */
package rs.lib.mp.net

import rs.lib.mp.RsError

class HttpError(val code: Int, message: String?, details: String?) : RsError("httpError", message, details) {
	companion object
}
