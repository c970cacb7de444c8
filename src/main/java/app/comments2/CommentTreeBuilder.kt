package app.comments2

import text.StringUtils
import androidx.core.text.HtmlCompat
import app.comments.Comment
import app.comments.CommentStateResult
import app.comments.Commenter
import app.loader.LogMessage
import app.log.CommentLogger
import app.time.TimeUtils
import app.core.Clock
import java.text.SimpleDateFormat
import java.text.ParseException
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CommentTreeBuilder {
    private var maxDepth: Int = Int.MAX_VALUE
    var commenter: Commenter? = null

    fun buildCommentTree(
        list: List<Comment>,
        commenterMap: Map<String, Commenter>,
        filter: String? = null
    ): List<LogMessage> {
        val ret = mutableListOf<LogMessage>()
        val messages = HashMap<String, LogMessage>()
        val children = HashMap<String, ArrayList<LogMessage>>()
        // Pattern treats the trailing Z as a literal, so the formatter's time zone is set to UTC
        // explicitly.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        list.forEach { comment->
            val commenter = commenterMap.get(comment.commenterHex) ?: throw IllegalStateException("Commenter NOT found")
            val msg = LogMessage()
            msg.author = commenter
            msg.message = comment.markdown
            msg.tag = comment.commentHex
            msg.errorCount = comment.repliesCount
            // flagged marks comments whose commenter is a moderator
            msg.flagged = commenter.moderator

            // Markdown wins; the HTML body is converted to plain text only when the markdown is
            // empty.
            if (msg.message.length == 0 &&
                comment.html.length > 0) {
                val html = HtmlCompat.fromHtml(comment.html,
                    HtmlCompat.FROM_HTML_MODE_COMPACT)
                msg.message = StringUtils.htmlToPlainText(html)
            }

            messages[comment.commentHex] = msg
            // A comment becomes a top-level entry when it is a root or when its hex equals filter,
            // so a filtered comment is returned as a root even if it has a parent.
            if (comment.isRoot || (filter!=null && comment.commentHex == filter)) {
                if (comment.creationDate.isNotEmpty()) {
                    // An unparseable date falls back to the current clock time; buildReplies uses
                    // 0 instead.
                    val ts = try { sdf.parse(comment.creationDate) } catch (e: ParseException) { null } ?: Date(Clock.now())
                    msg.timestamp = ts.time
                }
                // first check if we have any children and set the level
                val kids = children[comment.commentHex]
                if (kids != null) msg.children = kids
                ret.add(msg)
            } else {
                msg.source = comment.parentHex
                // we need to list the child under its parent as well as itself so
                // that when it shows up later it'll inherit the correct level before
                val parentHex = comment.parentHex
                // The parent's child list is created on first use and shared by reference: when
                // the parent arrives later, it picks up this same list through
                // children[commentHex].
                var parentChildren = children[parentHex]
                if (parentChildren == null) parentChildren = ArrayList()

                val parent = messages[parentHex]
                if (parent != null) {
                    // Level only comes from a parent already seen in the list; a child listed
                    // before its parent keeps the default level.
                    msg.level = parent.level + 1
                    // maxDepth is Int.MAX_VALUE and never changed here, so this check and the one
                    // below never filter anything.
                    if (msg.level <= maxDepth) {
                        parent.children = parentChildren
                    }
                }
                if (msg.level <= maxDepth) {
                    parentChildren.add(msg)
                    children[parentHex] = parentChildren
                    val kids = children[msg.tag]
                    // set empty array after the level has been set to avoid
                    // overwriting the level
                    if (kids != null) msg.children = kids
                } else {
                    CommentLogger.log("CommentTreeBuilder", "build: filtering out $msg")
                }
            }
        }

        return ret
    }

    fun buildRootComment(commenter: Commenter, response: CommentStateResult): LogMessage {
        val msg = LogMessage()
        msg.author = commenter
        msg.tag = response.commentHex
        msg.message = ""
        if (response.html.isNotEmpty()) {
            val html = HtmlCompat.fromHtml(response.html,
                HtmlCompat.FROM_HTML_MODE_COMPACT)
            msg.message = StringUtils.htmlToPlainText(html)
        }
        // A freshly posted comment is stamped with local time, not a server date.
        msg.timestamp = TimeUtils.now()
        return msg
    }

    fun buildReplies(
        parent: LogMessage,
        list: List<Comment>,
        commenterMap: Map<String, Commenter>
    ): List<LogMessage> {
        val ret = mutableListOf<LogMessage>()
        val messages = HashMap<String, LogMessage>()
        val children = HashMap<String, ArrayList<LogMessage>>()

        // Explicit locale, as in buildCommentTree, so parsing does not follow the device default
        // locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        list.forEach { comment->
            val commenter = commenterMap.get(comment.commenterHex) ?: throw IllegalStateException("Commenter NOT found")
            val msg = LogMessage()
            msg.author = commenter
            msg.message = comment.markdown
            msg.tag = comment.commentHex
            msg.errorCount = comment.repliesCount
            // flagged marks comments whose commenter is a moderator
            msg.flagged = commenter.moderator

            if (msg.message.length == 0 &&
                comment.html.length > 0) {
                val html = HtmlCompat.fromHtml(comment.html,
                    HtmlCompat.FROM_HTML_MODE_COMPACT)
                msg.message = StringUtils.htmlToPlainText(html)
            }

            messages[comment.commentHex] = msg
            // Only the comment matching parent.tag is returned; it copies level and source from
            // the existing parent so the rebuilt subtree nests at the same depth.
            if (comment.commentHex == parent.tag) {
                msg.level = parent.level
                msg.source = parent.source
                if (comment.creationDate.isNotEmpty()) {
                    val ts = try { sdf.parse(comment.creationDate) } catch (e: ParseException) { null }
                    msg.timestamp = ts?.time ?: 0L
                }
                // first check if we have any children and set the level
                val kids = children[comment.commentHex]

                if (kids != null) msg.children = kids
                ret.add(msg)
            } else {
                msg.source = comment.parentHex
                // we need to list the child under its parent as well as itself so
                // that when it shows up later it'll inherit the correct level before
                val parentHex = comment.parentHex
                var parentChildren = children[parentHex]
                if (parentChildren == null) parentChildren = ArrayList()

                val parent = messages[parentHex]
                if (parent != null) {
                    msg.level = parent.level + 1
                    // Unlike buildCommentTree, replies have no depth limit here.
                    parent.children = parentChildren
                }
                parentChildren.add(msg)
                children[parentHex] = parentChildren
                val kids = children[msg.tag]
                // set empty array after the level has been set to avoid
                // overwriting the level
                if (kids != null) msg.children = kids
            }
        }

        return ret
    }
}
