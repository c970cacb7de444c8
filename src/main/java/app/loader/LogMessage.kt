/*
 * Holds one log entry with its text, tag, author, severity level, error count and nested child
 * entries. The hash code combines only tag, author and message, so entries that differ in
 * timestamp, level, source or children hash alike. Children start as an empty read-only list and
 * are swapped for a mutable copy on the first addChild.
 */
package app.loader

import app.comments.Commenter
import org.apache.commons.lang3.builder.HashCodeBuilder

class LogMessage() {
    var timestamp: Long = 0
    override fun hashCode(): Int {
        val builder = HashCodeBuilder()
        builder.append(tag)
        builder.append(author)
        builder.append(message)
        return builder.build()
    }

    var errorCount = 0
    var source: String? = null
    var flagged = false
    var message: CharSequence = ""
    var author = Commenter("Vasja Pupkin")
    var children: List<LogMessage> = emptyList()
    var tag: String = ""
    var level: Int = 1

    fun addChild(child: LogMessage) {
        // An ArrayList is appended in place instead of being copied.
        if (children is ArrayList<*>) {
            @Suppress("UNCHECKED_CAST")
            (children as MutableList<LogMessage>).add(child)
            return
        }
        // The current list is read-only, so copy it into a mutable one
        val next = ArrayList<LogMessage>(children.size + 1)
        next.addAll(children)
        next.add(child)
        children = next

    }

    /**
     * True only when errorCount is positive; zero or negative counts mean no errors.
     */
    val hasErrors: Boolean
        get() = errorCount > 0

    override fun toString(): String {
        return "lvl=$level, msg=$message"
    }
}
