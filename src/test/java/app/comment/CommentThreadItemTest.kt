/*
 * Tests how CommentThreadItem flattens a CommentItem tree into rows. The LogMessage tree a(b,
 * c(d)) is wrapped at position 1 and expanded. The test then reads its four rows in depth-first
 * order, along with their positions and the nested thread made for c.
 */
package app.comment

import android.view.View
import app.comments.ui.CommentActionListener
import app.comments.ui.CommentItem
import app.loader.LogMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CommentThreadItemTest {

    /**
     * Every action is ignored, since only the row layout is checked.
     */
    private val listener = object : CommentActionListener {
        override fun onShowMore(position: Int, item: CommentItem) {}
        override fun onReply(position: Int, item: LogMessage) {}
        override fun onLoadMore(position: Int, item: CommentItem) {}
        override fun onShowMenu(view: View, position: Int, item: LogMessage) {}
    }

    /**
     * The tag is also used as the message text, and children are added in the order given.
     */
    private fun message(tag: String, vararg children: LogMessage) = LogMessage().apply {
        this.tag = tag
        message = tag
        children.forEach { addChild(it) }
    }

    /**
     * A comment's replies become rows one level deeper; a reply with replies of its own becomes
     * an expanded nested thread that its head row knows as its group.
     */
    @Test
    fun repliesNestOneLevelDeeperAndThreadsOpenExpanded() {
        val nested = message("c", message("d"))
        val root = CommentItem(null, message("a", message("b"), nested), 1, listener)
        val thread = CommentThreadItem(root)
        thread.setExpanded(true)

        assertEquals(4, thread.rowCount)
        val rows = (0 until 4).map { thread.rowAt(it) as CommentItem }
        assertEquals(listOf("a", "b", "c", "d"), rows.map { it.item.tag })
        // Each level is one position deeper: a is at 1, its replies b and c at 2, and d, under c,
        // at 3.
        assertEquals(listOf(1, 2, 2, 3), rows.map { it.position })
        val nestedThread = thread.getChild(1) as CommentThreadItem
        assertTrue(nestedThread.isExpanded)
        // The row for c must point at the nested thread as its own group, tying the head row to
        // the thread it opens.
        assertSame(nestedThread, rows[2].ownGroup)
        assertSame(nested, rows[2].item)
    }
}
