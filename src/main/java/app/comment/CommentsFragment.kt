/*
 * Builds and maintains a grouped comment list in a RecyclerView adapter: each top-level message
 * becomes a CommentThreadItem group headed by a CommentsAdapterItem, and replies nest below it as
 * child items or child groups. bindAdapter must run first. It stores the list view and adapter,
 * gets the CommentsViewModel scoped to the parent fragment, registers observers and callbacks, and
 * then passes the fragment arguments on. After that, view-model callbacks drive the edits to the
 * tree: initial population, inserting loaded or posted comments, and removal with an undo
 * snackbar. onDestroy detaches the observers registered in bindAdapter.
 */
package app.comment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.util2.ArgsBundle
import com.google.android.material.snackbar.Snackbar
import app.comments.ui.CommentActionListener
import app.comments.ui.CommentItem as CommentsAdapterItem
import app.resources2.BoolIds
import app.resources2.IconIds
import app.android.toMap
import app.loader.CommentsViewModel
import app.loader.LogMessage
import i18n.Strings
import v4.Logger
import di.LoadStatus
import app.pritavan.ActionItem
import app.thumbnail2.DrawableIds
import app.resources2.MenuIds
import app.thumbnail2.StyleIds

/**
 * Manages the comments list: top-level comments with nested replies.
 */
class CommentsFragment : Fragment() {

    // ── Factory ────────────────────────────────────────────────────────────────

    companion object {
        /**
         * The id is stored under "shortId" and hex under "hex" only when non-null, so a null hex
         * leaves no key; bindAdapter later forwards these arguments to the view model.
         */
        fun newInstance(shortLandscapeId: String, hex: String?) = CommentsFragment().apply {
            arguments = Bundle().apply {
                putString("shortId", shortLandscapeId)
                hex?.let { putString("hex", it) }
            }
        }
    }

    // ── Callbacks ──────────────────────────────────────────────────────────────

    var callback: ((LoadStatus) -> Unit)? = null

    // ── Fields ─────────────────────────────────────────────────────────────────

    private lateinit var parentListView: RecyclerView
    /**
     * Set only in bindAdapter; any observer or listener that runs before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var commentsAdapter: CommentsAdapter
    /**
     * Obtained in bindAdapter; onDestroy checks isInitialized before detaching observers from it.
     */
    internal lateinit var viewModel: CommentsViewModel

    /**
     * Reset to false each time a comment is removed through onReplyClicked, and set to true when
     * that removal's Undo action is tapped.
     */
    internal var pendingUndo = false

    // ── Observers ─────────────────────────────────────────────────────────────

    private val onRefreshChanged: (Boolean?) -> Unit = {
        parentListView.post {
            // Posted to the list view so the full rebind runs on a later pass of the UI loop
            // rather than inside the observer; the signedIn value itself is ignored.
            commentsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Null load states are dropped; every non-null state is forwarded unchanged to the host's
     * callback, if one is set.
     */
    private val onItemsChanged: (LoadStatus?) -> Unit = {
        if (it != null) {
            callback?.invoke(it)
        }
    }

    /**
     * Items must be non-null, or checkNotNull throws IllegalStateException. An empty adapter is
     * filled from the list, and a populated adapter is cleared when the list becomes empty. A
     * non-empty list arriving while the adapter already has items is ignored here.
     */
    private val onCommentsLoaded: (List<LogMessage>?) -> Unit = { items ->
        checkNotNull(items)
        if (commentsAdapter.itemCount == 0) {
            populateComments(items)
        } else if (items.isEmpty()) {
            commentsAdapter.clear()
        }
    }

    /**
     * While isSigningIn is true the input is disabled; nothing happens if no edit fragment is
     * attached.
     */
    private val onEditorVisibility: (Boolean?) -> Unit = {
        checkNotNull(it)
        editFragment?.setInputEnabled(!it)
    }

    // ── Comment action listener ────────────────────────────────────────────────

    private val actionListener = object : CommentActionListener {
        override fun onShowMore(position: Int, item: CommentsAdapterItem) {
            Logger.log("CommentsFragment", "onShowMore: pos=$position, item=${item.item}")
            // The row is marked expanded and rebound before loading starts; the handler keeps the
            // item, fragment and position to place the replies when they arrive.
            item.expanded = true
            commentsAdapter.notifyItemChanged(position)
            viewModel.loadReplies(item.item, LoadMoreResultHandler(item, this@CommentsFragment, position))
        }

        override fun onReply(position: Int, item: LogMessage) {
            Logger.log("CommentsFragment", "onReply: pos=$position, item=$item")
            // Only the position reaches the view model; the message is used just for logging.
            viewModel.openItem(position)
        }

        override fun onLoadMore(position: Int, item: CommentsAdapterItem) {
            viewModel.maybeLoadMore(item.item)
        }

        // The menu is built asynchronously: showCommentMenu asks the view model for the actions,
        // and the popup appears once it answers.
        override fun onShowMenu(view: View, position: Int, item: LogMessage) {
            Logger.log("CommentsFragment", "onShowMenu: pos=$position, item=$item")
            showCommentMenu(view, position, item)
        }
    }

    /**
     * Detaches the item at an adapter position from the tree and returns it. A top-level item (no
     * toggleOwner) takes its whole group out of the adapter. An item with children removes its own
     * group from the parent group, and a leaf removes just itself.
     */
    private fun getCommentAt(position: Int): CommentsAdapterItem {
        val commentItem = commentsAdapter.getItem(position) as CommentsAdapterItem
        val parent = commentItem.toggleOwner
        if (parent == null) {
            val parentNode = commentsAdapter.getGroupAtAdapterPosition(position)
            commentsAdapter.remove(parentNode)
        } else if (commentItem.item.children.isNotEmpty()) {
            commentItem.ownGroup?.let { parent.remove(it) }
        } else {
            parent.remove(commentItem)
        }
        return commentItem
    }

    /**
     * Turns a leaf into a group header in place; toggleOwner must be non-null. The slot is read
     * before removal so insertGroupAt can put the new group back at the same spot.
     */
    internal fun replaceWithReply(leaf: CommentsAdapterItem): CommentThreadItem {
        val parent = checkNotNull(leaf.toggleOwner)
        val replaceIdx = parent.getPosition(leaf)
        parent.remove(leaf)
        return insertGroupAt(leaf, parent, replaceIdx)
    }

    private fun insertGroupAt(
        leaf: CommentsAdapterItem,
        parent: CommentThreadItem,
        replaceIdx: Int
    ): CommentThreadItem {
        val group = CommentThreadItem(leaf)
        leaf.setExpandableGroup(group)
        // Example: with replaceIdx 3 and childCount 5 the group goes in at index 2; with
        // replaceIdx 6 and childCount 5 it is appended.
        if (replaceIdx > parent.childCount) {
            parent.add(group)
        } else {
            parent.add(replaceIdx - 1, group)
        }
        // Expanded at once so any children added to the group are visible without a tap.
        group.setExpanded(true)
        return group
    }

    /**
     * Looked up by tag on each access; null when no child fragment has that tag.
     */
    private val editFragment: CommentInputFragment?
        get() {
            val parent = childFragmentManager
            val tag = "CommentEditFragment"
            return parent.findFragmentByTag(tag) as CommentInputFragment?
        }

    private fun insertNewComment(position: Int, comment: LogMessage) {
        // A message without a source is top-level. Its group goes at position, and any position at
        // or beyond groupCount appends it.
        if (comment.source == null) { //top list
            val commentItem = CommentsAdapterItem(null, comment, 1, actionListener)
            val parent = CommentThreadItem(commentItem)
            commentItem.setExpandableGroup(parent)
            if (position >= commentsAdapter.groupCount) {
                commentsAdapter.add(parent)
            } else {
                commentsAdapter.add(position, parent)
            }
            parent.setExpanded(true)
        } else {
            // For a reply, the adapter item just above is treated as its parent, so position must
            // be at least 1. The new depth is the parent's position plus one.
            val prev = commentsAdapter.getItem(position - 1) as CommentsAdapterItem
            // A reply without children becomes a plain item, while one with children gets its own
            // group so its replies can nest.
            val group = if (comment.children.isEmpty()) {
                CommentsAdapterItem(prev.item, comment, prev.position + 1, actionListener, prev.toggleOwner)
            } else {
                val child = CommentsAdapterItem(
                    prev.item,
                    comment,
                    prev.position + 1,
                    actionListener,
                    prev.toggleOwner
                )
                CommentThreadItem(child).also {
                    child.setExpandableGroup(it)
                }
            }
            // The slot comes from the reply's index among the parent message's children. Example:
            // children [a, b, c] and comment b give index 1, which becomes an append if the parent
            // group holds only one group.
            val prevPos = prev.item.children.indexOf(comment)
            // Nothing is inserted when the message is not among the parent's children or the
            // parent has no group.
            if (prevPos == -1) return
            val prevParent = prev.ownGroup ?: return
            if (prevPos >= prevParent.groupCount) {
                prevParent.add(group)
            } else {
                prevParent.add(prevPos, group)
            }
            if (group is CommentThreadItem) {
                group.setExpanded(true)
            }
        }
    }

    private fun addReplyAt(position: Int, comment: LogMessage) {
        // Position -1 adds a plain top-level item at adapter index 0, with no group of its own.
        if (position == -1) {
            commentsAdapter.add(0, CommentsAdapterItem(null, comment, 1, actionListener, null))
        } else {
            val commentItem = commentsAdapter.getItem(position) as CommentsAdapterItem
            // A target with no group whose message has at most one child is wrapped in a new group
            // at its own slot, using the same index arithmetic as insertGroupAt.
            if (comment.children.size <= 1 && commentItem.ownGroup == null) {
                val parent = commentItem.toggleOwner ?: return
                val replaceIdx = parent.getPosition(commentItem)
                parent.remove(commentItem)
                CommentThreadItem(commentItem).also {
                    commentItem.setExpandableGroup(it)
                    if (replaceIdx > parent.childCount) {
                        parent.add(it)
                    } else {
                        parent.add(replaceIdx - 1, it)
                    }
                    it.setExpanded(true)
                }
            } else {
                // Otherwise a new item one level deeper is appended to the target's group, but
                // only if that group is a CommentThreadItem.
                val owner = commentItem.ownGroup
                if (owner is CommentThreadItem) {
                    val item = CommentsAdapterItem(
                        commentItem.item,
                        comment,
                        commentItem.position + 1,
                        actionListener,
                        owner
                    )
                    owner.add(item)
                }
            }
        }
    }

    /**
     * Replaces a header's existing group with a fresh one in the same slot of the parent group;
     * both toggleOwner and ownGroup must be non-null.
     */
    internal fun reparentComment(leaf: CommentsAdapterItem) {
        val parent = checkNotNull(leaf.toggleOwner)
        val leafParent = checkNotNull(leaf.ownGroup)
        val replaceIdx = parent.getPosition(leafParent)
        parent.remove(leafParent)
        insertGroupAt(leaf, parent, replaceIdx)
    }

    // ── Popup menu ────────────────────────────────────────────────────────────

    private fun showCommentMenu(anchor: View, position: Int, comment: LogMessage) {
        // The callback is set before the request so the view model's answer builds the menu for
        // this anchor and position; each call replaces the previous callback.
        viewModel.onShowCommentActionsPopup = { items ->
            buildCommentMenu(anchor, position, comment, items)
        }
        viewModel.showCommentMenu(position, comment)
    }

    private fun buildCommentMenu(
        anchor: View,
        position: Int,
        comment: LogMessage,
        items: List<ActionItem>
    ) {
        // A themed wrapper context is used only when the boolean resource enables it; otherwise
        // the popup uses the activity context directly.
        val popup = if (resources.getBoolean(BoolIds.themedPopup)) {
            val ctx = activity
            val style = StyleIds.popupTheme
            val ctxWrapper = ContextThemeWrapper(ctx, style)
            PopupMenu(ctxWrapper, anchor)
        } else PopupMenu(requireActivity(), anchor)
        popup.inflate(MenuIds.commentActions)
        val menu = popup.menu
        // The inflated menu is cleared, so only the view model's actions appear. Each action's id
        // drives both its icon and its click handling.
        menu.clear()
        items.forEachIndexed { index, menuItem ->
            menu.add(Menu.NONE, menuItem.id, Menu.NONE, menuItem.title).icon = getMenuIcon(menuItem)
        }
        popup.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                0 -> viewModel.openItem(position)
                1 -> viewModel.selectItem(position)
                2 -> viewModel.reportComment(position)
                3 -> viewModel.confirmBlock(position)
                4 -> {
                    viewModel.confirmShadowBan(position)
                }
            }
            true
        }
        // These confirmation callbacks are reassigned each time a menu is built. The shadow-ban
        // confirmation opens showDeleteDialog, and the block confirmation opens showEditDialog.
        viewModel.onShadowBanConfirm = { position1, msg ->
            showDeleteDialog(position1, msg)
        }
        viewModel.onBlockConfirm = { position1, msg ->
            showEditDialog(position1, msg)
        }
        // The restore index is computed before removal. A message with children and a group uses
        // its group's slot in the parent, a leaf uses its own slot, and a top-level item falls
        // back to the adapter index. getCommentAt then detaches the item, and Undo reinserts it at
        // that index.
        viewModel.onReplyClicked = { index ->
            val shown = commentsAdapter.getItem(index) as CommentsAdapterItem
            val shownGroup = shown.ownGroup
            val restoreIdx = shown.toggleOwner?.let {
                if (shown.item.children.isNotEmpty() && shownGroup != null) {
                    it.getPosition(shownGroup)
                } else it.getPosition(shown)
            } ?: index
            val commentItem = getCommentAt(index)
            pendingUndo = false
            val sb = Snackbar.make(
                anchor,
                Strings.localize("Comment deleted"),
                Snackbar.LENGTH_SHORT
            )
            .setAction(Strings.localize("Undo")) {
                Logger.log("CommentsFragment", "snackbar: undo")
                pendingUndo = true
                insertCommentAt(restoreIdx, commentItem)
            }
            sb.addCallback(UndoSnackbarCallback(index, this@CommentsFragment, comment))
            sb.show()
        }
        // Shown through MenuPopupHelper with forced icons so the drawables set above are
        // displayed; the PopupMenu only supplies the menu.
        val menuPopupHelper = MenuPopupHelper(
            requireActivity(), popup.menu as MenuBuilder,
            anchor
        )
        menuPopupHelper.setForceShowIcon(true)
        menuPopupHelper.show()
    }

    private fun getMenuIcon(it: ActionItem): Drawable? {
        // Icons follow the same ids as the click mapping; ids outside 0 to 4 get no icon.
        val id = when (it.id) {
            0 -> DrawableIds.replyIcon
            1 -> IconIds.ignoreIcon
            2 -> DrawableIds.reportIcon
            3 -> DrawableIds.blockIcon
            4 -> DrawableIds.shadowBanIcon
            else -> return null
        }
        return ContextCompat.getDrawable(requireActivity(), id)
    }

    private fun insertCommentAt(position: Int, comment: CommentsAdapterItem) {
        // An item that still has a toggleOwner goes back into that parent group. If it had its own
        // group, it is rewrapped in a fresh expanded group, and positions at or beyond groupCount
        // append.
        val parent = comment.toggleOwner
        if (parent != null) {
            val item = if (comment.ownGroup != null) {
                CommentThreadItem(comment).also { comment.setExpandableGroup(it) }
            } else comment
            if (position >= parent.groupCount) {
                parent.add(item)
            } else {
                parent.add(position, item)
            }
            if (item is CommentThreadItem) item.setExpanded(true)
            return
        } else {
            // For a top-level item the slot comes from the message's index in viewModel.comments,
            // not from position. Restoring stops if position is -1, the list is null or the
            // message is absent.
            if (position == -1) return
            val msg = comment.item
            val parent = CommentThreadItem(comment)
            comment.setExpandableGroup(parent)
            val allComments = viewModel.comments.value ?: return
            val index = allComments.indexOf(msg)
            if (index == -1) return
            if (index >= commentsAdapter.groupCount) {
                commentsAdapter.add(parent)
                parent.setExpanded(true)
            } else {
                commentsAdapter.add(index, parent)
                parent.setExpanded(true)
            }
        }
    }

    /** Adds a top-level comment thread for each of [items]. */
    private fun populateComments(items: List<LogMessage>) {
        val t = System.currentTimeMillis()
        for (top in items) {
            // Each message becomes a depth-1 item with no parent message, the same shape
            // insertNewComment builds for a top-level comment.
            val leaf = CommentsAdapterItem(null, top, 1, actionListener)
            val parent = CommentThreadItem(leaf)
            leaf.setExpandableGroup(parent)
            commentsAdapter.add(parent)
            parent.setExpanded(true)
        }
        Logger.log("CommentsFragment", "populateComments: fininshed in ${System.currentTimeMillis() - t} ms ")
    }

    // ── Report / block / ban dialogs ──────────────────────────────────────────

    private fun launchEmail(subject: String, body: CharSequence) {
        // ACTION_SENDTO with a mailto: URI, wrapped in a chooser. If no activity can handle it,
        // the resulting ActivityNotFoundException is caught and a toast is shown instead.
        val email = Intent(Intent.ACTION_SENDTO)
        email.type = "message/rfc822"
        email.data = Uri.parse("mailto:")
        val EMAIL_ADDR = "abuse@support.example"
        email.putExtra(Intent.EXTRA_EMAIL, arrayOf(EMAIL_ADDR))
        email.putExtra(Intent.EXTRA_SUBJECT, subject)
        email.putExtra(Intent.EXTRA_TEXT, body)

        try {
            startActivity(Intent.createChooser(email, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                activity, "There are no email clients installed.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun showDeleteDialog(position: Int, text: String) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(text)
        // The dialog cannot be dismissed without a button. OK calls banUser with the captured
        // position, and Cancel does nothing.
        builder.setPositiveButton("OK") { _, _ -> viewModel.banUser(position) }
        builder.setNegativeButton(Strings.localize("Cancel")) { _, _ ->}
        builder.setCancelable(false)
        val shadowBanDialog = builder.create()
        shadowBanDialog.show()
    }

    private fun showEditDialog(position: Int, text: String) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(text)
        // Same shape as showDeleteDialog, except OK calls blockUser.
        builder.setPositiveButton("OK") { _, _ -> viewModel.blockUser(position) }
        builder.setNegativeButton(Strings.localize("Cancel")) { _, _ ->}
        builder.setCancelable(false)
        val shadowBanDialog = builder.create()
        shadowBanDialog.show()
    }

    // ── Adapter bootstrap ──────────────────────────────────────────────────────

    fun bindAdapter(parentListView: RecyclerView, commentsAdapter: CommentsAdapter) {
        // The fields are assigned first because every observer and listener below dereferences
        // them.
        this.parentListView = parentListView
        this.commentsAdapter = commentsAdapter

        // Scoped to the parent fragment, so this fragment shares the view model with that parent;
        // requireParentFragment throws if this fragment is not nested.
        viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        viewModel.loadState.observe(onItemsChanged)
        viewModel.isSigningIn.observe(onEditorVisibility)
        viewModel.onCommentsLoaded = { items ->
            populateComments(items)
        }
        viewModel.comments.observe(onCommentsLoaded)
        viewModel.onCommentPosted = { position, comment ->
            addReplyAt(position, comment)
        }
        viewModel.onAction = { position, comment ->
            insertNewComment(position, comment as LogMessage)
        }
        // Checked so that repeat calls to bindAdapter do not register onRefreshChanged twice.
        if (!viewModel.signedIn.has(onRefreshChanged))
            viewModel.signedIn.observe(onRefreshChanged)
        viewModel.onReport = { subject, message ->
            launchEmail(subject, message)
        }

        // The arguments go to the view model last, after every observer and callback is in place,
        // so updates they cause reach this fragment.
        val args = requireArguments().toMap()
        viewModel.setArguments(ArgsBundle(args))
    }

    override fun onDestroy() {
        // The observers are held in fields so the same instances can be removed here; the check
        // skips removal when bindAdapter never ran.
        if (this::viewModel.isInitialized) {
            viewModel.isSigningIn.remove(onEditorVisibility)
            viewModel.comments.remove(onCommentsLoaded)
            viewModel.loadState.remove(onItemsChanged)
            viewModel.signedIn.remove(onRefreshChanged)
        }

        super.onDestroy()
    }
}
