/*
 * Checks that CommentTreeBuilder reads ISO creation dates as UTC, with or without milliseconds,
 * even when the default zone is GMT+05:00. A date it cannot parse must give a timestamp of 0
 * instead of an exception. The default zone is restored in finally so later tests do not inherit
 * the changed zone.
 */
package app.comments2

import app.comments.Comment
import app.comments.Commenter
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.TimeZone

class CommentTreeBuilderTest {

    /**
     * Every comment gets commenter "u", which the commenters map resolves. Markdown equals the
     * hex, and parent defaults to "root".
     */
    private fun comment(hex: String, date: String, parent: String = "root") = Comment().apply {
        commentHex = hex
        commenterHex = "u"
        parentHex = parent
        creationDate = date
        markdown = hex
    }

    /**
     * Server dates are UTC whatever the device's zone, and a date in another format falls back
     * instead of failing the whole build.
     */
    @Test
    fun datesReadAsUtcAndBadDatesFallBack() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        try {
            val commenters = mapOf("u" to Commenter("u"))
            val roots = CommentTreeBuilder().buildCommentTree(
                listOf(comment("a", "2024-01-02T03:04:05.678Z"), comment("b", "2024-01-02T03:04:05Z")),
                commenters
            )
            // 2024-01-02T03:04:05.678Z is 1704164645678 ms since the epoch. Reading it in the
            // GMT+05:00 zone would give 18,000,000 ms less.
            assertEquals(1704164645678L, roots[0].timestamp)
            assertEquals(listOf("a", "b"), roots.map { it.tag })

            val parent = roots[0]
            val replies = CommentTreeBuilder().buildReplies(parent, listOf(comment("a", "bad")), commenters)
            assertEquals(0L, replies.single().timestamp)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
