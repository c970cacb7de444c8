/*
 * Drives a comment thread screen. It reads a shortId and an optional hex from an ArgsBundle and
 * loads either the root comments or a single reply tree through a CommentsRepository. Results
 * reach the UI through ObservableValue fields and through nullable callback properties. Repository
 * tasks that report through onFinishSignal are awaited by suspending on a zero-capacity Channel;
 * other work runs on Dispatchers.IO and comes back to Dispatchers.Main. Comments form a tree, and
 * the indexes taken by getItemAt-based methods are positions in its pre-order flattening.
 * setArguments must run before any load, and the sign-in flows end by reloading and running any
 * pendingAction queued while signed out.
 */
package app.loader

import app.comments.Commenter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.comments2.CommentCounter
import app.comments2.CommentsRepository
import app.pritavan.ActionItem
import model.ErrorMessage
import di.LoadStatus
import di.StationsState
import app.util2.AppInitializer
import app.util2.ArgsBundle
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m7.TextMasker
import app.core.Clock
import app.core.Log2
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.ObservableValue
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

/**
 * Holds sign-in, loading and list state for one comment thread; it is built without arguments and
 * can load nothing until setArguments supplies the bundle.
 */
class CommentsViewModel() : ViewModel() {
    /**
     * Assigned only in setArguments; reading shortId or hex before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var arguments: ArgsBundle
    val signedIn = ObservableValue<Boolean>(false)
    /**
     * Set to false when a fetch starts and to true once a result is applied, so it reads true
     * after data arrives; setArguments also sets it from whether comments are already present.
     */
    val isLoading = ObservableValue<Boolean>(false)
    /**
     * Goes DEFAULT to PROGRESS, then back to DEFAULT on success or to ERROR on failure;
     * maybeLoadMore pages only while it is DEFAULT.
     */
    val loadState = ObservableValue<LoadStatus>(LoadStatus.DEFAULT)
    /**
     * Raised around sign-in, name update, sending a comment, ban and block, not only during
     * sign-in.
     */
    val isSigningIn = ObservableValue<Boolean>(false)
    val hasError = ObservableValue<Boolean>(false)

    /**
     * Null until the first successful load; holds the top level of the tree, with replies reached
     * through each item's children.
     */
    val comments = ObservableValue<List<LogMessage>?>(null)
    val currentUser = ObservableValue<Commenter?>(null)
    internal val repository: CommentsRepository

    /**
     * Work deferred until sign-in completes; signInWithGoogle and updateName run it once after
     * reloading and then set it to null.
     */
    internal var pendingAction: (() -> Unit)? = null
    var onCommentsLoaded: ((List<LogMessage>) -> Unit)? = null
    /**
     * Declared lateinit, so showCommentMenu throws if the UI never assigns it.
     */
    lateinit var onShowCommentActionsPopup: (List<ActionItem>) -> Unit
    var onItemClicked: ((Int, LogMessage) -> Unit)? = null

    var onSignInRequired: (() -> Unit)? = null
    var onShowMessage: ((ErrorMessage) -> Unit)? = null

    var onCommentPosted: ((Int, LogMessage) -> Unit)? = null
    var onClearPending: (() -> Unit)? = null
    var onReplyClicked: ((Int) -> Unit)? = null
    var onAction: ((Int, Any?) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null
    var onCancelSignIn: (() -> Unit)? = null
    var onRefresh: ((String) -> Unit)? = null
    var onBlockConfirm: ((Int, String) -> Unit)? = null
    var onShadowBanConfirm: ((Int, String) -> Unit)? = null
    var onReport: ((String, String) -> Unit)? = null
    var onRequestState: ((LoadStatus) -> Unit)? = null
    var onLoadingChanged: ((LoadStatus) -> Unit)? = null
    /**
     * Only flagComment assigns this job, and onCleared cancels it.
     */
    private var signInJob: Job? = null

    companion object {
    }

    init {
        repository = CommentsRepository()
    }

    /**
     * Added in setArguments and removed in onCleared; each commenter event resyncs signedIn and
     * calls fetchUser, which in turn reloads comments when a user is found.
     */
    private val listener = object : ObjectEventListener<CommentsRepository> {
        override fun onEvent(value: CommentsRepository) {
            signedIn.value = repository.isSignedIn()
            fetchUser()
        }
    }

    internal val shortId: String
        get() {
            val bundle = arguments
            // A fixed prefix is stripped so the bare id goes to the repository and into report
            // links; replace removes it wherever it occurs, e.g. "<prefix>abc" becomes "abc".
            var result = bundle.requireString("shortId")
            if (result.startsWith("com.yowindow.")) {
                result = result.replace("com.yowindow.", "")
            }
            return result
        }

    private val hex: String?
        get() {
            val bundle = arguments
            // Optional; when present, fetchComments loads only this comment's tree, applyReplies
            // opens the comment, and maybeLoadMore stops paging.
            var result = bundle.getString("hex")
            return result
        }

    val permissions: CommentCounter
        get() {
            // The repository's counter serves two uses: the total count checked in maybeLoadMore
            // and the moderator check in showCommentMenu.
            return (repository.commentCounter)
        }

    /**
     * Fetches the user on IO, then loads comments only when a user came back; a null user goes
     * through applyCommentsResult(null), which sets ERROR and keeps the existing list.
     */
    internal fun fetchUser() {
        val errorHandler = ClearOnErrorHandler(CoroutineExceptionHandler.Key, this)
        CoroutineScope(errorHandler + Dispatchers.Main).launch {
            isLoading.value = false
            loadState.value = LoadStatus.PROGRESS
            val user = withContext(Dispatchers.IO, FetchCoroutine(this@CommentsViewModel))
            if (user != null) {
                currentUser.value = user
            }
            if (user != null) {
                loadComments()
            } else {
                applyCommentsResult(null)
            }
        }
    }

    /**
     * Applies a root-mode result: null sets ERROR and leaves comments untouched; otherwise it
     * publishes the list and resyncs signedIn from the repository.
     */
    internal fun applyCommentsResult(list: List<LogMessage>?) {
        if (list == null) {
            loadState.value = LoadStatus.ERROR
            return
        }
        isLoading.value = true
        loadState.value = LoadStatus.DEFAULT
        comments.value = list
        signedIn.value = repository.isSignedIn()
    }

    /**
     * Unlike applyCommentsResult, this publishes repository.commentList rather than its argument
     * and passes the argument to onCommentsLoaded; a null argument sets ERROR and skips the
     * callback.
     */
    internal fun applyLoadedComments(comments: List<LogMessage>?) {

        if (comments == null) {
            loadState.value = LoadStatus.ERROR
            return
        }

        isLoading.value = true
        loadState.value = LoadStatus.DEFAULT
        this.comments.value = repository.commentList

        onCommentsLoaded?.invoke(comments)
    }

    /**
     * Maps a nullable list to a StationsState for onComplete: null becomes
     * StationsState.error(null) and anything else becomes success.
     */
    internal fun notifyResult(list: List<LogMessage>?, onComplete: (StationsState) -> Unit) {
        if (list == null) {
            onComplete(StationsState.error(null))
            return
        }
        onComplete(StationsState.success(list))
    }

    /**
     * Handles a reply-mode result and does nothing at all when hex is null, so it relies on
     * fetchComments having checked hex first.
     */
    private fun applyReplies(list: List<LogMessage>?) {
        val hex = this.hex ?: return
        if (list == null) {
            loadState.value = LoadStatus.ERROR
            return
        }
        isLoading.value = true
        loadState.value = LoadStatus.DEFAULT
        this.comments.value = list
        // The comment whose tag equals hex is passed to onItemClicked with its flattened index;
        // when no tag matches, only the list is shown.
        val itemRef = findItemByHex(hex)

        if (itemRef != null) onItemClicked?.invoke(itemRef.index, itemRef.item)
        // update signed-in flag
        signedIn.value = repository.isSignedIn()
    }

    /**
     * Pairs a found comment with its pre-order position.
     */
    private inner class ItemIndex(val item: LogMessage, val index: Int)

    // Depth-first walk over the comment tree, counting visible positions
    private fun findItemByHex(hex: String): ItemIndex? {
        /**
         * Children are pushed onto the front of the queue, so the walk is pre-order: roots [A, B],
         * with A having children [A1, A2], number A=0, A1=1, A2=2, B=3. Returns null when comments
         * is null or no tag matches.
         */
        val comments = this.comments.value ?: return null
        val queue: MutableList<LogMessage> = comments.toMutableList()
        var index = 0
        while (!queue.isEmpty()) {
            val comment: LogMessage = queue.removeFirst()
            if (comment.tag == hex) {
                return ItemIndex(comment, index)
            }
            if (!comment.children.isEmpty()) {
                queue.addAll(0, comment.children)
            }
            index++
        }
        return null
    }

    /**
     * Inverse of indexOfItem, using the same pre-order numbering; with the example tree, index 2
     * returns A2. An index past the last node throws, and the message counts only top-level
     * comments.
     */
    private fun getItemAt(index: Int, comments: List<LogMessage>): LogMessage {
        var idx = 0

        val queue = ArrayList(comments)
        while (!queue.isEmpty()) {
            val comment: LogMessage = queue.removeAt(0)
            if (idx == index) {
                return comment
            }
            if (!comment.children.isEmpty()) {
                queue.addAll(0, comment.children)
            }
            idx++
        }
        throw RuntimeException("Item NOT found for index=" + index + ", count=" + comments.size)
    }

    /**
     * Matches by tag rather than object identity, so an equal-tag copy from a later fetch still
     * resolves; an absent item throws instead of returning -1.
     */
    internal fun indexOfItem(item: LogMessage, commentList: List<LogMessage>): Int {
        var idx = 0
        val queue = ArrayList(commentList)
        while (!queue.isEmpty()) {
            val comment = queue.removeAt(0)
            if (item.tag == comment.tag) {
                return idx
            }
            val children = comment.children
            if (!children.isEmpty()) {
                queue.addAll(0, children)
            }
            idx++
        }
        throw RuntimeException("Item NOT found hex=" + item.tag + ", count=" + commentList.size)
    }

    internal fun loadComments() {
        // Must run on the main thread with a non-empty shortId; check throws IllegalStateException
        // otherwise.
        Clock.mainThreadInstance().assertThread()
        check(shortId.length > 0)
        // The coroutine runs in its own CoroutineScope rather than viewModelScope, so clearing the
        // ViewModel does not cancel it.
        val handler = ClearListOnErrorHandler(CoroutineExceptionHandler.Key, this)
        CoroutineScope(handler + Dispatchers.Main).launch {
            fetchComments()
        }
    }

    internal suspend fun resetAndLoad() {
        // The list is emptied first so the stale rows go away before the reload; used after
        // sign-in, name update, ban and block.
        comments.value = emptyList()
        fetchComments()
    }

    internal suspend fun fetchComments() {
        // Both modes set PROGRESS first and end in DEFAULT or ERROR through applyReplies or
        // applyCommentsResult.
        AppInitializer.requireInitialized()
        isLoading.value = false
        loadState.value = LoadStatus.PROGRESS
        val hex = this.hex

        if (hex != null) {
            // reply mode
            val list = withContext(Dispatchers.IO) {
                repository.requestCommentTree(shortId, hex)
            }
            applyReplies(list)
            return
        }

        // root comments mode
        val channel = Channel<Unit>(0)
        val task = repository.requestComments(shortId)
        task.onFinishSignal.addOnce(ResumeOnTaskComplete(channel))
        channel.receive()

        var list: List<LogMessage>? = null
        // Success is read from the task but the data comes from repository.commentList; a failed
        // task passes null and sets ERROR.
        if (task.isSuccess) {
            list = repository.commentList
        }
        applyCommentsResult(list)
    }

    internal fun sendComment(message: String) {
        // An uncaught exception inside launch, including the one thrown below for a null result,
        // goes to this scope's CoroutineExceptionHandler.
        val errorHandler = ErrorStateHandler(CoroutineExceptionHandler.Key, this)
        CoroutineScope(errorHandler + Dispatchers.Main).launch {
            onRequestState?.invoke(LoadStatus.PROGRESS)
            isSigningIn.value = true
            isLoading.value = false
            val item = withContext(Dispatchers.IO, DelegatedLoadCoroutine(this@CommentsViewModel, message))
            isSigningIn.value = false
            isLoading.value = true
            // Throwing here means SUCCESS and onCommentPosted happen only for a non-null item; the
            // posted item is sent with index -1, whereas sendReply sends the parent's pre-order
            // index.
            if (item == null) {
                throw Exception("Error sending comment")
            }
            onRequestState?.invoke(LoadStatus.SUCCESS)
            onCommentPosted?.invoke(-1, checkNotNull(item))
        }
    }

    internal fun sendReply(message: String, replyCommentItem: LogMessage) {
        val errorHandler = LoadErrorHandler(CoroutineExceptionHandler.Key, this)
        CoroutineScope(errorHandler + Dispatchers.Main).launch {
            onLoadingChanged?.invoke(LoadStatus.PROGRESS)
            val item = withContext(
                Dispatchers.IO,
                LoadByNameCoroutine(this@CommentsViewModel, message, replyCommentItem)
            )
            if (item != null) {
                onLoadingChanged?.invoke(LoadStatus.SUCCESS)
                // Needs comments to be loaded and to still contain replyCommentItem's tag;
                // otherwise checkNotNull or indexOfItem throws into the error handler.
                val list = checkNotNull(comments.value)
                val index = indexOfItem(replyCommentItem, list)
                onCommentPosted?.invoke(index, checkNotNull(item))
            } else {
                onLoadingChanged?.invoke(LoadStatus.ERROR)
            }
        }
    }

    /**
     * Two waits share one rendezvous channel: first the token sign-in task, then the
     * moderator-status request. isActive is checked after each wait, so a cancelled coroutine
     * stops before touching state.
     */
    fun signInWithGoogle(token: String) {
        Log2.info("CommentsViewModel", "signInWithGoogleToken")
        val handler = ResetStateHandler(CoroutineExceptionHandler.Key, this)
        CoroutineScope(handler + Dispatchers.Main).launch {
            isSigningIn.value = true
            val channel = Channel<Unit>(0)
            val task = repository.signInWithAccessToken(token)
            task.onFinishSignal.addOnce(ResumeOnTaskCompleteFirst(channel))
            channel.receive()
            val ok = task.isSuccess
            if (!isActive) {
                return@launch
            }
            // On failure the flow stops here with signedIn false and no reload, and pendingAction
            // stays queued.
            if (!ok) {
                signedIn.value = ok
                isSigningIn.value = false
                return@launch
            }
            repository.requestModeratorStatus(shortId)
                .onFinishSignal
                .addOnce(ResumeOnTaskCompleteSecond(channel))
            channel.receive()
            if (!isActive) {
                return@launch
            }
            // The reload runs before the queued action and before signedIn turns true, so a
            // pending comment is sent after fresh data has loaded.
            resetAndLoad()
            if (pendingAction != null) {
                pendingAction?.invoke()
                pendingAction = null
            }

            signedIn.value = ok
            isSigningIn.value = false
        }
    }

    /**
     * This path does not suspend: it sets isSigningIn and leaves completion to the
     * NameCompletionHandler attached to the task's finish signal.
     */
    fun signInWithHuawei(idToken: String) {
        Log2.info("CommentsViewModel", "signInWithGoogleToken")
        AppInitializer.requireInitialized()
        ErrorHandlerWithReset(CoroutineExceptionHandler.Key, this)
        isSigningIn.value = true
        val task = repository.signInWithHuaweiToken(idToken)
        task.onFinishSignal.addOnce(NameCompletionHandler(task, this))
    }

    /**
     * Updates the profile name, then follows the signInWithGoogle sequence on success: refresh
     * currentUser, wait for moderator status, reload, run pendingAction. An empty name fails the
     * check before any state changes.
     */
    fun updateName(name: String) {
        Log2.info("CommentsViewModel", "updateNameAndFinishSignIn: $name")
        check(name.length > 0)
        val handler = FetchErrorHandler(CoroutineExceptionHandler.Key, this)
        CoroutineScope(handler + Dispatchers.Main).launch {
            isSigningIn.value = true
            val channel = Channel<Unit>(0)
            val task = repository.updateProfileName(name)
            task.onFinishSignal.addOnce(CompleteCallbackFirst(channel))

            channel.receive()
            var ok = false
            // ok needs both a successful task and a non-null current user afterwards.
            if (task.isSuccess) {
                val user = repository.getCurrentUser()
                if (user != null) {
                    currentUser.value = user
                    ok = true
                }
            }
            if (ok) {
                repository.requestModeratorStatus(shortId)
                    .onFinishSignal
                    .addOnce(CompleteCallbackSecond(channel))

                channel.receive()
                resetAndLoad()

                if (pendingAction != null) {
                    pendingAction?.invoke()
                    pendingAction = null
                }
            }

            signedIn.value = ok
            isSigningIn.value = false
            Log2.info("CommentsViewModel", "updateNameAndFinishSignIn: finished ok=$ok")
        }
    }

    /**
     * Launches LoadListCoroutine for one comment's replies; the same callback goes to the
     * coroutine and to the exception handler.
     */
    fun loadReplies(item: LogMessage, callback: (StationsState) -> Unit) {
        Clock.mainThreadInstance().assertThread()
        check(shortId.length > 0)
        val handler = ErrorHandlerWithCallback(CoroutineExceptionHandler.Key, this, callback)
        CoroutineScope(handler + Dispatchers.Main).launch(block = LoadListCoroutine(callback, this, item))
    }

    /**
     * index is resolved with getItemAt before launching, so a bad index throws at once and a null
     * list returns quietly; the request runs in viewModelScope, so clearing the ViewModel cancels
     * it.
     */
    fun banUser(index: Int) {
        val list =
            comments.value ?: return
        val item = getItemAt(index, list)

        val errorHandler = SetFlagErrorHandler(CoroutineExceptionHandler.Key, this)
        viewModelScope.launch(errorHandler + Dispatchers.Main) {
            isSigningIn.value = true
            val channel = Channel<Unit>(0)
            val task = repository.fetchCommenter(item.author.commenterHex)
            task.onFinishSignal.addOnce(CompleteCallback(channel))
            channel.receive()
            isSigningIn.value = false
            val message: String
            if (task.isSuccess) message = Strings.format("{0} banned", item.author.name) + "\n" + Strings.format(
                "You can unban the user in {0}",
                Strings.settingsTitle() + "/" + Strings.get("Advanced") + "/" + Strings.get("Banned accounts")
            )
            else message = Strings.get("Error")
            onShowMessage?.invoke(ErrorMessage(message, true))
            // The list is reloaded only on success, after the message is shown.
            if (task.isSuccess) resetAndLoad()
        }
    }

    /**
     * Only builds the confirmation text and hands index back through onShadowBanConfirm; it makes
     * no repository call.
     */
    fun confirmShadowBan(index: Int) {
        val list =
            comments.value ?: return
        val item = getItemAt(index, list)
        val text = Strings.format("Are you sure to shadow-ban {0}?", item.author.name)
        onShadowBanConfirm?.invoke(index, text)

    }

    /**
     * Same pattern as confirmShadowBan, reporting through onBlockConfirm.
     */
    fun confirmBlock(index: Int) {
        val list =
            comments.value ?: return
        val item = getItemAt(index, list)
        val text = Strings.format("Are you sure to block {0}?", item.author.name)
        onBlockConfirm?.invoke(index, text)

    }

    fun blockUser(index: Int) {
        val list =
            comments.value ?: return
        val item = getItemAt(index, list)

        val handler = SetFlagErrorHandlerB(CoroutineExceptionHandler.Key, this)
        viewModelScope.launch(handler + Dispatchers.Main) {
            isSigningIn.value = true
            // HasCoroutine runs on IO and yields a Boolean; true shows the unblock hint and
            // reloads, false shows a generic error.
            val deferred = async(Dispatchers.IO, block = HasCoroutine(this@CommentsViewModel, item))
            val result: Boolean = deferred.await()
            val message: String
            isSigningIn.value = false
            if (result) message = Strings.format("{0} blocked", item.author.name) + "\n" +
                    Strings.format(
                        "You can unblock the user in {0}",
                        Strings.settingsTitle() + "/" + Strings.get("Advanced") + "/" + Strings.get("Blocked accounts")
                    ) else message =
                Strings.get("Error")
            onShowMessage?.invoke(ErrorMessage(message, true))
            if (result) resetAndLoad()
        }
    }

    /**
     * Notifies the UI and also signs out, whereas dismissSignIn only notifies.
     */
    fun cancelSignIn() {
        Log2.info("CommentsViewModel", "onCancelSignIn")
        this.onCancelSignIn?.invoke()
        repository.signOut()
    }

    /**
     * Pages in more root comments when the last loaded top-level item is shown. Example: a counter
     * of 50, 20 items in repository.commentList, and the item equal to the last element of
     * comments triggers loadMoreComments; reply mode, level above 1, a state other than DEFAULT,
     * or a count of 0 skips it.
     */
    fun maybeLoadMore(item: LogMessage) {
        val hex = this.hex
        if (hex != null) return

        if (item.level > 1) return
        if (loadState.value != LoadStatus.DEFAULT) return
        if (repository.commentCounter.getCount() != 0 && repository.commentList.size < repository.commentCounter.getCount()) {
            val comments = this.comments.value ?: return
            // Compared with the last top-level element only, so a shown nested reply never
            // triggers paging.
            if (item == comments[comments.size - 1]) {
                Log2.info("CommentsViewModel", "onCommentItemShown: last item shown $item")
                loadMoreComments()
            }
        }
    }

    fun selectItem(i: Int) {
        onReplyClicked?.invoke(i)
    }

    /**
     * Calls repository.deleteComment with the comment's tag, and only a false result shows an
     * error; the job is kept in signInJob so onCleared cancels it.
     */
    fun flagComment(commentItem: LogMessage) {
        val handler = ErrorNotifier(CoroutineExceptionHandler.Key, this)
        signInJob = CoroutineScope(handler + Dispatchers.Main).launch {
            val ok = repository.deleteComment(commentItem.tag)
            if (!ok) onShowMessage?.invoke(ErrorMessage(Strings.get("Error"), false))
        }
    }

    fun dismissSignIn() {
        onCancelSignIn?.invoke()
    }

    /**
     * Sets PROGRESS before requesting the next page so maybeLoadMore will not start a second
     * request; ListCompletionHandler receives the task when it finishes.
     */
    private fun loadMoreComments() {
        Clock.mainThreadInstance().assertThread()
        check(shortId.length > 0)
        ClearInfoOnErrorHandler(CoroutineExceptionHandler.Key, this)
        isLoading.value = false
        loadState.value = LoadStatus.PROGRESS
        val task = repository.requestCommentsPage(shortId)
        task.onFinishSignal.addOnce(ListCompletionHandler(task, this))
    }

    /**
     * Sends at once when signed in; otherwise queues the send in pendingAction and asks the UI to
     * start sign-in.
     */
    fun postMessage(message: String) {
        if (repository.isSignedIn()) {
            sendComment(message)
            return
        }
        pendingAction = { sendComment(message) }
        onSignInRequired?.invoke()
    }

    fun openItem(index: Int) {
        val list = this.comments.value ?: return
        val item = getItemAt(index, list)
        onItemClicked?.invoke(index, item)
    }

    /**
     * Builds a report body from the quoted text, a link made of YoModel.rootDomain, shortId and
     * the comment tag, and the author's name, then hands it to onReport.
     */
    fun reportComment(i: Int) {
        val list = this.comments.value ?: return
        val item = getItemAt(i, list)
        var message = StringBuilder()
            .append("\"" + item.message + "\"")
            .append("\n")
            .append("\n")
            .append(
                "http://landscape." + YoModel.rootDomain + "/l/" + this.shortId + "#commento-" + item.tag
            )
            .append("\n")
            .append("\n")
            .append("Author: " + item.author.name)
            .append("\n")
            .append("\n")
            .append("\n")
            .toString()
        onReport?.invoke("Bad comment", message)
    }

    fun retry() {
        loadComments()
    }

    fun replyTo(message: String, replyCommentItem: LogMessage) {
        if (repository.isSignedIn()) {
            sendReply(message, replyCommentItem)
            return
        }
        // This action also sets pendingAction to null itself, besides the clearing done by the
        // sign-in flows after it runs.
        pendingAction = {
            sendReply(message, replyCommentItem)
            pendingAction = null
        }
        onSignInRequired?.invoke()
    }

    /**
     * Action ids: 0 Reply always; 1 Delete for a signed-in author or a signed-in moderator; 2
     * Report unless it is the user's own comment; 3 Block for a signed-in user on someone else's
     * comment; 4 Shadow-ban when that user is also a moderator. Signed out gives Reply and Report;
     * the user's own comment gives Reply and Delete; a moderator viewing another's comment gets
     * all five.
     */
    fun showCommentMenu(index: Int, commentItem: LogMessage) {

        val user = currentUser.value
        val isSignedIn = user != null
        val list: MutableList<ActionItem> = mutableListOf<ActionItem>()
        list.add(ActionItem(0, Strings.get("Reply")))
        val isMe = if (user != null) commentItem.author.commenterHex == user.commenterHex else false
        if ((permissions.isModerator() || isMe) && isSignedIn) list.add(ActionItem(1, Strings.get("Delete")))
        if (!isSignedIn || !isMe) list.add(ActionItem(2, Strings.get("Report")))
        if (user != null && commentItem.author.commenterHex != user.commenterHex) list.add(
            ActionItem(
                3,
                Strings.format("Block {0}", commentItem.author.name)
            )
        )
        if (user != null && commentItem.author
                .commenterHex != user.commenterHex && permissions.isModerator()
        ) list.add(ActionItem(4, Strings.format("Shadow-ban {0}", commentItem.author.name)))

        onShowCommentActionsPopup.invoke(list)
    }

    fun onSignInSuccess(token: String) {
        // The token is masked before logging; YoModel.store chooses between signInWithHuawei and
        // signInWithGoogle.
        Log2.debug("CommentsViewModel", "onSignInSuccess: token=" + TextMasker.mask(token))
        if (YoModel.store == Store.HUAWEI) {
            signInWithHuawei(token)
        } else {
            signInWithGoogle(token)
        }
    }

    /**
     * Signs out and clears local user state without reloading comments.
     */
    fun clearSignIn() {
        repository.signOut()
        signedIn.value = false
        currentUser.value = null
    }

    /**
     * If comments are already present, it reposts the repository list, resyncs signedIn and
     * returns without adding the listener or reloading. Otherwise it adds the listener, then
     * fetches the user first when signed in with no cached user, or loads comments directly.
     */
    fun setArguments(args: ArgsBundle) {
        arguments = args
        isLoading.value = this.comments.value != null
        if (this.comments.value != null) {
            Clock.mainThreadInstance().post {
                this.comments.value = this.repository.commentList
            }
            this.signedIn.value = repository.isSignedIn()
            return
        }
        // A PROGRESS state is assigned again on a later main-thread turn.
        if (loadState.value == LoadStatus.PROGRESS) {
            Clock.mainThreadInstance().post {
                this.loadState.value = LoadStatus.PROGRESS
            }
        }
        repository.commenterEvents.addListener(listener)
        if (repository.isSignedIn() && repository.getCurrentUser() == null) {
            // user account fetch
            fetchUser()
            return
        }
        loadComments()
    }

    /**
     * Cancels repository requests and signInJob, drops many callbacks and the listener so
     * repository events no longer reach this instance; coroutines started in their own
     * CoroutineScope are not cancelled here.
     */
    override fun onCleared() {
        repository.cancelRequests()
        isLoading.removeAll()
        onSignInRequired = null
        onCancelSignIn = null
        onClearPending = null
        onBlockConfirm = null
        onRefresh = null
        onShowMessage = null
        onReport = null
        this.signInJob?.cancel()
        this.signInJob = null
        onRequestState = null
        onDismiss = null
        onItemClicked = null
        signedIn.removeAll()
        repository.commenterEvents.removeListener(listener)
    }
}
