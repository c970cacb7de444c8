/*
 * Thin logging wrapper over Log2. info and i both forward to log, error adds an error: prefix, and
 * logWithTag nests the caller's tag under Comments.
 */
package app.log

import app.core.Log2

object CommentLogger {
    var enabled: Boolean = true
    private val TAG = "Comments"

    fun log(tag: String, message: String) {
        Log2.write("$tag::$message")
    }

    fun info(tag: String, message: String) = log(tag, message)

    fun i(tag: String, message: String) = log(tag, message)

    fun error(tag: String, message: String) {
        Log2.write("$tag::error: $message")
    }

    fun logWithTag(tag: String, message: String) {
        Log2.writeTagged("$TAG::$tag", message)
    }
}
