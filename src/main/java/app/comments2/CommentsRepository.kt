/*
 * Keeps a local cache of comments for one landscape and coordinates the network calls that fill
 * it, change it and sign the user in. Page loads, sign-in and the moderator check run as Task2
 * jobs whose finish callbacks update the cache, the shared CommentCounter and persisted settings.
 * The tree and subtree loads, posting and blocking are blocking calls that assert a worker thread,
 * while deleteComment moves its network call onto the IO dispatcher. The commenter token stored in
 * YoModel.settings is read before almost every request, and "anonymous" is sent in its place when
 * no user is signed in. The cached list is replaced by first-page and tree loads, and appended to
 * or edited in place by paging, posting and deleting.
 */
package app.comments2

import app.comment.api.CommentoUrls
import app.comment.api.CommentoWebClient
import app.comments.BaseRequest
import app.comments.BaseResponse
import app.comments.Commenter
import app.comments.CommenterHexRequest
import app.comments.CommentsPage
import app.comments.ProfileNameRequest
import app.comments.StatusResult
import app.loader.LogMessage
import app.log.CommentLogger
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.telemetry.CrashReporting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task2
import threading.EventLoop
import yo.lib.mp.model.YoModel

class CommentsRepository {
    /**
     * Dispatched with this repository as the payload after a successful sign-in, once the new
     * commenter has been persisted and set.
     */
    val commenterEvents = EventDispatcher()
    private var currentUser: Commenter? = null
    /**
     * At most one sign-in job is tracked; the finish callbacks and cancelRequests clear it, which
     * is what lets the debug-only checks allow a new job to start.
     */
    private var authJob: Task2? = null
    private var commentsJob: Task2? = null
    private var useSampleData = false
    /**
     * Separates "never loaded" from "loaded and empty"; pageSize depends on this difference.
     */
    private var commentsLoaded = false
    var commentCounter = CommentCounter()
        private set

    private var comments: MutableList<LogMessage> = mutableListOf()
    /**
     * Returns the live cache rather than a copy, so a caller holding it keeps the old list after a
     * load replaces the field.
     */
    val commentList: MutableList<LogMessage>
        get() = comments

    // Lazy initialization for HTTP client service
    private val service by lazy { CommentoWebClient() }

    fun getCurrentUser(): Commenter? = currentUser

    fun requestComments(showLandscapeId: String): Task2 {
        // In debug builds, starting a load while another is still tracked throws
        // IllegalStateException; in other builds the check always passes.
        check(!DebugFlags.DEBUG || commentsJob == null)
        val commenterToken = getCommenterToken() ?: "anonymous"
        val task = DownloadRootCommentsTask(commenterToken, showLandscapeId, 1, pageSize)
        // Runs when the task finishes, whether it succeeded or failed; any early return leaves the
        // cache as it was.
        task.onFinishSignal.add<Any?> {
            // when the load task is finished, clear the reference to it
            commentsJob = null
            if (task.rootCommentsPage == null || task.rootComments == null) {
                // failed to load comments
                return@add
            }
            val page = checkNotNull(task.rootCommentsPage)
            // The moderator flag is only taken from the page when a user is set, so anonymous
            // loads never change it.
            if (currentUser != null) {
                // update moderator status
                if (commentCounter.isModerator() != page.moderator) {
                    commentCounter.setModerator(page.moderator)
                    CommentLogger.i(TAG, "requestCommentsAsync: isModerator=${page.moderator}")
                }
            }
            commentCounter.setCount(page.totalComments)
            val rootItems = checkNotNull(task.rootComments)
            // A fresh ArrayList means later paging appends go into a list owned by this repository
            // rather than into the task's result.
            comments = ArrayList(rootItems)
            commentsLoaded = true
        }
        commentsJob = task
        task.start()
        return task
    }

    /**
     * Worked values: before the first load it is 50; after a load with 0 comments it is 0; with 12
     * comments it is 12; with 300 it is 50.
     */
    val pageSize: Int
        get() {
            // if loaded everything and no comments
            if (commentCounter.getCount() == 0 && commentsLoaded) {
                // nothing to load
                return 0
            }
            if (!commentsLoaded) {
                // start loading first page
                return MAX_PAGE_SIZE
            }
            return MAX_PAGE_SIZE.coerceAtMost(commentCounter.getCount())
        }

    fun requestCommentsPage(shortLandscapeId: String): DownloadRootCommentsTask {
        // Must run on the event loop thread, since the finish callback mutates the shared cache.
        EventLoop.assertThread()
        check(!DebugFlags.DEBUG || commentsJob == null)

        // Page number is 1-based and assumes every earlier page came back full: 100 cached items
        // with a page size of 50 gives page 3. When the counter is zero after a load, pageSize is
        // 0 and the first page is asked for.
        val pageIndex = if (pageSize == 0) 1 else comments.size / pageSize  + 1
        CommentLogger.i(
            TAG,
            "requestCommentsWithPaging: landscape=$shortLandscapeId, page=$pageIndex, size=$pageSize"
        )
        val commenterToken = getCommenterToken() ?: "anonymous"
        val task = DownloadRootCommentsTask(commenterToken, shortLandscapeId, pageIndex, pageSize)
        task.onFinishSignal.add<Any?> {
            // when the load task is finished, clear the reference to it
            commentsJob = null
            // Failure leaves the cache and the counter untouched; the tracked job reference is
            // still cleared above.
            if (!task.isSuccess) return@add
            val responsePage = task.rootCommentsPage ?: return@add
            val rootItems = task.rootComments ?: return@add
            commentCounter.setCount(responsePage.totalComments)
            val cache = comments
            // Guards against appending the same page twice: if the last item received equals the
            // last cached one, the page was already added. An empty cache or empty response skips
            // this comparison.
            check(cache.isEmpty() || rootItems.isEmpty() || cache[cache.size - 1] != rootItems[rootItems.size - 1])
            cache.addAll(rootItems)
            CommentLogger.i(TAG, "requestCommentsWithPaging: total cached items count=${cache.size} of ${commentCounter.getCount()}" )
        }
        commentsJob = task
        task.start()
        return task
    }

    /**
     * Blocking call for a worker thread: it resolves the thread that contains commentHex, loads
     * it, and replaces the whole cache with the built tree, or returns null with the cache
     * unchanged if either request fails.
     */
    fun requestCommentTree(landscapeId: String, commentHex: String): MutableList<LogMessage>? {
        CommentLogger.i(
            TAG,
            "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex"
        )
        EventLoop.assertWorkerThread()
        val tree: MutableList<LogMessage>
        if (useSampleData) {
            val parent = createSampleComment()
            // On a first load pageSize is still 50 here, because commentsLoaded is only set at the
            // end of this method.
            commentCounter.setCount(pageSize)
            tree = buildSampleTree(parent)
        } else {
            // The context call supplies the parent chain of the comment, so the subtree can be
            // requested from its top-level ancestor.
            val context = service.requestContext(commentHex) ?: return null
            var rootParentHex = context.rootParentHex

            // A top-level comment has "root" as its parent, then it is the root itself
            if ("root" == rootParentHex) rootParentHex = commentHex

            val commenterToken = getCommenterToken() ?: "anonymous"
            val response =
                service.subTreeCommentList(commenterToken, "/l/$landscapeId", rootParentHex)
                    ?: return null

            if (currentUser != null) {
                // update moderator status
                commentCounter.setModerator(response.moderator)
            }
            commentCounter.setCount(response.totalComments)

            tree = buildCommentTree(response, currentUser)
        }
        // The returned list is the new cache itself, so edits made by the caller change the cache.
        comments = ArrayList(tree)
        commentsLoaded = true
        return comments
    }

    /**
     * Loads the replies of one cached item and attaches them in place by replacing its children;
     * the cache list itself is not replaced.
     */
    fun requestSubTree(landscapeId: String, parentItem: LogMessage): MutableList<LogMessage>? {
        CommentLogger.i(
            TAG,
            "requestSubTree: landscape=$landscapeId, parent=${parentItem.tag}"
        )
        EventLoop.assertWorkerThread()

        val response = service.subTreeCommentList(
            getCommenterToken() ?: "anonymous",
            "/l/$landscapeId",
            parentItem.tag
        ) ?: return null

        // extract comments
        val b = CommentTreeBuilder()
        b.commenter = currentUser
        val roots = b.buildReplies(parentItem, response.comments, response.commenters)
        // The builder is expected to hand back exactly the parent as a single root; any other
        // count throws.
        check(roots.size == 1)

        val built = roots.first()
        parentItem.children = built.children

        // return all parsed items
        return roots.toMutableList()
    }

    fun setCurrentUser(commenter: Commenter?) {
        this.currentUser = commenter
    }

    /**
     * Only on success are the token, the time of sign-in and the serialized commenter saved, the
     * user set and listeners notified; authJob is cleared in every case.
     */
    fun signInWithAccessToken(accessToken: String): Task2 {
        check(!DebugFlags.DEBUG || authJob == null)
        val values = SignWithGoogleTokenTask(accessToken)
        values.onFinishSignal.add<Any?> {
            authJob= null
            if (values.isSuccess) {
                val commenter = values.commenter
                val jsonString = commenter.toJson()
                YoModel.settings.putString(SETTINGS_COMMENTER_TOKEN, values.commenterToken)
                YoModel.settings.putLong(SETTINGS_COMMENTER_TOKEN_GMT, Clock.now())
                YoModel.settings.putString(SETTINGS_COMMENTER, jsonString)
                setCurrentUser(commenter)
                commenterEvents.dispatch(this)
            }
        }
        authJob = values
        values.start()
        return values
    }

    /**
     * Follows the same persist, set and dispatch sequence as signInWithAccessToken, using a Huawei
     * ID token for the exchange.
     */
    fun signInWithHuaweiToken(huaweiIdToken: String): Task2 {
        check(!DebugFlags.DEBUG || authJob == null)
        val task = SignInWithHuaweiTokenTask(huaweiIdToken)
        task.onFinishSignal.add<Any?> {
            authJob = null
            if (task.isSuccess) {
                val commenter = task.commenter
                val json = commenter.toJson()
                YoModel.settings.putString(SETTINGS_COMMENTER_TOKEN, task.commenterToken)
                YoModel.settings.putLong(SETTINGS_COMMENTER_TOKEN_GMT, Clock.now())
                YoModel.settings.putString(SETTINGS_COMMENTER, json)
                setCurrentUser(commenter)
                commenterEvents.dispatch(this)
            }
        }
        authJob = task
        task.start()
        return task
    }

    /**
     * Removes the three persisted commenter keys and resets the moderator flag; currentUser is not
     * changed here, so getCurrentUser keeps returning the previous commenter until setCurrentUser
     * is called.
     */
    fun signOut() {
        CommentLogger.i(TAG, "signOut")
        YoModel.settings.remove(SETTINGS_COMMENTER_TOKEN)
        YoModel.settings.remove(SETTINGS_COMMENTER_TOKEN_GMT)
        YoModel.settings.remove(SETTINGS_COMMENTER)
        commentCounter.setModerator(false)
    }

    fun isSignedIn(): Boolean {
        // Only the token key is checked, so when postComment drops the token this returns false
        // even though the saved commenter JSON is still present.
        return YoModel.settings.contains(SETTINGS_COMMENTER_TOKEN)
    }

    fun requestModeratorStatus(shortLandscapeId: String): Task2 {
        EventLoop.assertThread()
        val token = getCommenterToken() ?: "anonymous"
        // A page of one comment is enough to read the moderator flag. This task is not tracked in
        // commentsJob, so cancelRequests does not cancel it and the debug checks on loads do not
        // see it.
        val task = DownloadRootCommentsTask(token, shortLandscapeId,1, 1)
        task.onFinishSignal.add<Any?> {
            if (!task.isSuccess) return@add
            if (task.rootCommentsPage == null) return@add
            val commentPage = checkNotNull(task.rootCommentsPage)
            val newIsModerator = commentPage.moderator
            val oldIsModerator = commentCounter.isModerator()
            if (newIsModerator != oldIsModerator) {
                // moderator status has changed
                CommentLogger.i(TAG, "updateModeratorStatus: isModerator=$newIsModerator")
                commentCounter.setModerator(newIsModerator)
            }
        }
        task.start()
        return task
    }

    var customName: String?
        get() = YoModel.settings.getString(SETTING_CUSTOM_NAME, null)
        set(newValue) {
            // Assigning null throws IllegalStateException; a name can only be replaced, never
            // cleared, through this setter.
            val value = checkNotNull(newValue)
            CommentLogger.i(TAG, "setting customName $value")
            YoModel.settings.putString(SETTING_CUSTOM_NAME, value)
        }

    fun updateProfileName(name: String): Task2 {
        Log2.log(TAG, "updateProfileName: $name")
        EventLoop.assertThread()
        val request = ProfileNameRequest()
        val commenterToken = getCommenterToken() ?: "anonymous"
        request.commenterToken = commenterToken
        request.name = name
        val requestJson = request.toJson()

        val commentoUrls = CommentoUrls
        val task = JsonUploadTask(commentoUrls.getUpdateNameUrl(), requestJson)
        task.headers = commentoUrls.headers

        task.onFinishSignal.add<Any?> {
            val json = task.result
            val success: Boolean
            // A missing result or a result that is not a JSON object counts as failure; a server
            // failure is sent to crash reporting only when it includes a message.
            if (json != null && json is JsonObject) {
                val result = BaseResponse.Parser.parse(json)
                if (!result.success && result.message != null) {
                    CrashReporting.recordException(Error("Error updating name: ${result.message}"))
                }
                success = result.success
            } else {
                success = false
            }
            CommentLogger.i(TAG, "updateProfileName: success=$success")
            // The name is stored locally only after the server accepts it, so a failed upload
            // keeps the previous customName.
            if (success) customName = name
        }

        task.start()
        return task
    }

    /**
     * Starts the upload without a finish handler, and the token may be null here, so the caller
     * reads the result from the returned task.
     */
    fun fetchCommenter(commenterHex: String): Task2 {
        val url = CommentoUrls.getBanUrl()
        val token = getCommenterToken()
        val r: BaseRequest = CommenterHexRequest(token, commenterHex)
        val task: Task2 = JsonUploadTask(url, r.toJson())
        task.start()
        return task
    }

    fun blockCommenter(commenterHex: String, commentHex: String): Boolean {
        CommentLogger.i(TAG, "blockCommenter: comment=$commentHex")
        EventLoop.assertWorkerThread()
        // Without a saved token the method returns false and makes no request; a null response
        // also gives false.
        val token = getCommenterToken() ?: return false
        val response = service.blockCommenter(token, commenterHex, commentHex)
        return response?.success ?: false
    }

    suspend fun deleteComment(hex: String): Boolean {
        CommentLogger.i(TAG, "deleteComment: $hex")
        EventLoop.assertThread()
        // The network call runs on the IO dispatcher; a missing token makes the result null and
        // skips the request.
        val result: StatusResult? = withContext(Dispatchers.IO) {
            val token = getCommenterToken() ?: return@withContext null
            service.deleteComment(token, hex)
        }
        // The cache is pruned whatever the server returned: first among top-level items, then
        // depth-first through their subtrees. The break after the first hit keeps the loop from
        // iterating a list it has just modified.
        for (item in comments) {
            if (hex == item.tag) {
                comments.remove(item)
                break
            }
            if (removeFromSubtree(item, hex)) {
                break
            }
        }

        val success =  if (result != null) {
            // Crash reports are sent only when INFO logging is on and VERBOSE is off.
            if (!result.success && DebugFlags.INFO && !DebugFlags.VERBOSE) {
                val crashReporting = CrashReporting
                crashReporting.setStringKey("message", result.message)
                crashReporting.setStringKey("hex", hex)
                crashReporting.recordException(RuntimeException("Error deleting comment"))
            }
            result.success
        } else {
            false
        }

        // Example: with a count of 10, a successful delete sets it to 9, whether the comment was
        // top-level or a reply.
        if (success) {
            // one comment less in total
            commentCounter.setCount(commentCounter.getCount() - 1)
        }
        return success
    }

    /**
     * Cancel requests if it's possible
     */
    fun cancelRequests() {
        // Each job is cancelled and its reference cleared, so the debug checks let a new job start
        // right away.
        val auth = authJob
        if (auth != null) {
            auth.cancel()
            authJob = null
        }
        val comments = commentsJob
        if (comments != null) {
            comments.cancel()
            commentsJob = null
        }
    }

    /**
     * Blocking call for a worker thread. With no token it returns null without touching
     * currentUser. Otherwise the saved commenter JSON wins over the network, and a commenter
     * fetched from the server is saved for later calls; if the fetch fails, whatever currentUser
     * already held is returned.
     */
    fun loadCurrentUser(): Commenter? {
        EventLoop.assertWorkerThread()
        val token = getCommenterToken() ?: return null
        val jsonString = YoModel.settings.getString(SETTINGS_COMMENTER, null)
        if (jsonString != null) {
            val json = JsonUtils.parseJson(jsonString)
            // deserialize the Commenter from the JSON string
            currentUser = Commenter.Parser.parse(json)
            return currentUser
        }
        val selfResh = service.self(token)
        val commenter = selfResh?.commenter
        if (commenter != null) {
            // if we have received the commenter, update the current user and serialize it
            this.currentUser = commenter
            // serialize the commenter to a JSON string
            // and save it in the settings
            val jsonString = commenter.toJson()
            YoModel.settings.putString(SETTINGS_COMMENTER, jsonString)
        }
        return this.currentUser
    }

    /**
     * Depth-first, pre-order search over the cache; the first item whose tag equals hex is
     * returned, or null if none does.
     */
    private fun findComment(hex: String): LogMessage? {
        for (item in comments) {
            if (hex == item.tag) {
                return item
            }
            val child = findInSubtree(item, hex)
            if (child != null) {
                return child
            }
        }
        return null
    }

    private fun findInSubtree(parent: LogMessage, hex: String): LogMessage? {
        for (item in parent.children) {
            if (hex == item.tag) {
                return item
            }
            // Leaves are not recursed into, which saves a call per reply without children.
            if (item.children.isNotEmpty()) {
                val child = findInSubtree(item, hex)
                if (child != null) {
                    return child
                }
            }
        }
        return null
    }

    /**
     * Blocking call for a worker thread. It throws if no token is saved, if the server accepts the
     * comment while currentUser is null, or if a reply's parent is not in the cache; a null
     * response returns null.
     */
    fun postComment(landscapeId: String, text: String, parentHex: String?=null): LogMessage? {
        CommentLogger.i(TAG, "postComment: $landscapeId")
        EventLoop.assertWorkerThread()

        // Top-level comments are posted with "root" as their parent, the same marker
        // requestCommentTree reads back from the context.
        val parent = parentHex ?: "root"
        val token = checkNotNull(getCommenterToken())
        val result = service.postComment(token, "/l/$landscapeId", text, parent)
            ?: return null

        if (!result.success) {
            // comment not posted, the saved token is dropped
            CommentLogger.i(TAG, "postComment: removing saved token")
            YoModel.settings.remove(SETTINGS_COMMENTER_TOKEN)
            return null
        }
        val user = checkNotNull(currentUser)

        // create a comment item from the response
        val b = CommentTreeBuilder()
        b.commenter = user
        val comment = b.buildRootComment(user, result)

        // The new item's flagged field mirrors the poster's moderator status at the time of
        // posting.
        comment.flagged = commentCounter.isModerator()

        CommentLogger.i(TAG, "postComment: added comment ${result.commentHex}")

        // A reply is attached under its cached parent and does not change the total, which counts
        // only what the server reports in its pages.
        if (parentHex != null) {
            val parentItem = checkNotNull(findComment(parentHex))
            // add the comment to the parent
            parentItem.addChild(comment)
            return comment
        }
        // update comment total count
        commentCounter.setCount(commentCounter.getCount() + 1)
        // add the comment to the list of comments
        comments.add(0, comment)

        return comment
    }

    /**
     * Searches depth-first and removes only the first match. The parent gets a new children list
     * instead of an edited one, so anyone holding the old list keeps its contents.
     */
    private fun removeFromSubtree(parent: LogMessage, hex: String): Boolean {
        val children = parent.children
        val count = children.size
        var i = 0
        while (i < count) {
            val child = children[i]
            if (hex == child.tag) {
                // found the comment in the list
                // remove it
                val newChildren = ArrayList(parent.children)
                newChildren.remove(child)
                parent.children = newChildren
                // Returning right after the swap means the loop never reads the replaced list with
                // the count taken before it.
                return true
            }
            if (child.children.isNotEmpty()) {
                // recursively remove from subtree
                if (removeFromSubtree(child, hex)) return true
            }
            i+=1
        }
        return false
    }

    /**
     * Builds a stand-alone top-level item with a fixed tag, used only on the sample path of
     * requestCommentTree.
     */
    private fun createSampleComment(): LogMessage {
        val logMessage = LogMessage()
        logMessage.timestamp = System.currentTimeMillis()
        logMessage.tag = "parent 1"

        val commenter = Commenter("Author ${logMessage.tag}")
        logMessage.author = commenter
        logMessage.errorCount = 1
        logMessage.message = "Message from ${logMessage.author}"
        return logMessage
    }

    /**
     * Adds children numbered 1 through pageSize-2 under the parent and returns a list holding just
     * the parent; on a first load pageSize is 50, giving 48 replies.
     */
    private fun buildSampleTree(parent: LogMessage):  MutableList<LogMessage>{
        val result: MutableList<LogMessage> = mutableListOf()
        result.add(parent)
        for (i in 1 until pageSize-1) {
            val child = LogMessage()
            child.timestamp = System.currentTimeMillis()
            child.tag = "child $i"
            child.level = parent.level + 1
            child.source = parent.tag
            val author = Commenter("Author ${child.tag}")
            child.author = author
            child.errorCount = 1
            child.message = "Reply message $i"
            parent.addChild(child)
        }
        return result
    }

    companion object {
        private const val TAG = "CommentsRepository"
        private const val MAX_PAGE_SIZE = 50
        /**
         * Keys in YoModel.settings; sign-in writes the first three together and signOut removes
         * the same three.
         */
        private const val SETTINGS_COMMENTER_TOKEN = "commenterToken"
        private const val SETTINGS_COMMENTER_TOKEN_GMT = "commenterTokenGmt"
        private const val SETTINGS_COMMENTER = "commenter"
        private const val SETTING_CUSTOM_NAME = "customName"

        /**
         * Converts a server page into root items with their nested replies; the commenter is
         * passed to the builder, and timings are written to the log.
         */
        fun buildCommentTree(response: CommentsPage, commenter: Commenter?): MutableList<LogMessage> {
            val b = CommentTreeBuilder()
            b.commenter = commenter
            Log2.log(TAG, "buildCommentTreeFromResponse: ${response.comments.size} comments")
            val startTime = Clock.now()
            val items: MutableList<LogMessage> = b.buildCommentTree(response.comments, response.commenters).toMutableList()
            Log2.log(TAG, "buildCommentTreeFromResponse: ${items.size} root items")
            Log2.log(TAG, "buildCommentTreeFromResponse: finished after ${(Clock.now() - startTime) / 1000f} ms")
            return items
        }

        /**
         * Null when no user is signed in or after postComment has dropped the token; most callers
         * then send "anonymous".
         */
        fun getCommenterToken(): String? = YoModel.settings.getString(SETTINGS_COMMENTER_TOKEN, null)
    }
}
