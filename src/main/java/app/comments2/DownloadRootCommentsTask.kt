/*
 * Downloads one page of a landscape's root comments and turns it into a list of LogMessage. doInit
 * checks the paging arguments, then adds a JSON upload task that posts a request built by
 * CommentsRequestBuilder. That task's finish handler parses the response into rootCommentsPage
 * and, if the page lists commenters, adds a CommentTreeTask child. That child's finish handler
 * fills rootComments. Each step is added as a child of this composite, and results are exposed
 * through the public properties.
 */
package app.comments2

import app.comment.api.CommentoUrls
import app.comments.CommentsPage
import app.comments.CommentsRequestBuilder
import app.comments.Commenter
import app.loader.LogMessage
import app.telemetry.CrashReporting
import app.util2.AppInitializer
import kotlinx.serialization.json.JsonObject
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ResultTask

/**
 * Downloads a page of root comments of a landscape.
 */
class DownloadRootCommentsTask(commenterToken: String, shortLandscapeId: String, pageNumber: Int, pageSize: Int) : CompositeTask() {
    private val commenterToken = commenterToken
    private val landscapeId = shortLandscapeId
    private val pageNumber: Int = pageNumber
    private val pageSize: Int = pageSize
    /**
     * Read by CommentTreeTask when it runs and passed to CommentsRepository.buildCommentTree; only
     * this class can assign it.
     */
    var commenter: Commenter? = null
        private set

    var rootCommentsPage: CommentsPage? = null
        private set
    /**
     * Sent with every request built by downloadRootComments.
     */
    private var sortOrder: String = "newest"
    /**
     * Assigned only when CommentTreeTask succeeds, so it stays null after a failed download, a
     * non-object response or a page without commenters.
     */
    var rootComments: List<LogMessage>? = null


    override fun doInit() {
        super.doInit()
        AppInitializer.initialize()
        val lid = landscapeId
        Log2.d(TAG, "doInit: lid=$lid")

        // A negative value throws only when DebugFlags is enabled; otherwise the exception is just
        // recorded and the download still goes ahead with the negative value.
        if (pageNumber < 0) {
            val exception = "Negative page number - ${pageNumber}"
            if (DebugFlags.enabled) throw IllegalStateException(exception)
            else CrashReporting.instance.recordException(IllegalArgumentException(exception))
        }
        if (pageSize < 0) {
            val exception = "Negative page size - ${pageSize}"
            if (DebugFlags.enabled) throw IllegalStateException(exception)
            else CrashReporting.instance.recordException(IllegalArgumentException(exception))
        }

        downloadRootComments()

    }

    private fun downloadRootComments() {
        Log2.d(TAG, "downloadRootComments: ...")
        val builder = CommentsRequestBuilder()
        builder.withCommenterToken(commenterToken)
        builder.withLandscapeUrl(CommentoUrls.instance.getLandscapeUrl(landscapeId))
        builder.withPageNumber(pageNumber)
        builder.withPageSize(pageSize)
        builder.withSortOrder(sortOrder)

        val task = JsonUploadTask(
            CommentoUrls.instance.getRootListUrl(),
            builder.build()
        )
        task.headers = CommentoUrls.instance.headers
        // The handler captures the task so it can read the task's result once it finishes; addOnce
        // runs it a single time.
        task.onFinishSignal.addOnce<Any?> { handleDownloadRootComments(task) }
        add(task)
    }

    private fun handleDownloadRootComments(task: JsonUploadTask) {
        Log2.d(TAG, "handleDownloadRootComments")
        val success = task.isSuccess()
        Log2.i(TAG, "handleDownloadCommenterInfoResult: ${success}")
        // A failed upload returns without calling errorFinish here, leaving rootCommentsPage null.
        if (!success) return

        val response = task.result
        // A JSON array or primitive is rejected the same way as a missing body.
        if (response == null || response !is JsonObject) {
            errorFinish(RsError("error", "Error getting comments"))
            return
        }

        val rootCommentsPage = CommentsPage.Parser.parse(response)
        this.rootCommentsPage = rootCommentsPage
        val commenters = rootCommentsPage.commenters
        // An empty commenters list ends here: rootCommentsPage is set but no tree is built.
        if (commenters.isEmpty()) return


        buildCommentTree(rootCommentsPage)
    }

    private fun buildCommentTree(rootCommentsPage: CommentsPage) {
        Log2.d(TAG, "buildCommentTree: ...")
        val treeTask = CommentTreeTask(rootCommentsPage, this)
        // Only a successful tree task copies its result; on failure rootComments keeps its
        // previous value.
        treeTask.onFinishSignal.addOnce<Any?> {
            if (treeTask.isSuccess()) {
                Log2.d(TAG, "buildCommentTree: root comment count ${treeTask.result.size}")
                rootComments = treeTask.result
            }
        }
        add(treeTask)
    }

    /**
     * Builds the tree inside doRun and reads downloadTask.commenter at run time, not when the task
     * is constructed.
     */
    class CommentTreeTask(val commentsPage: CommentsPage, val downloadTask: DownloadRootCommentsTask) : ResultTask<List<LogMessage>>() {
        /**
         * Lateinit: reading result before doRun has assigned it throws
         * UninitializedPropertyAccessException.
         */
        override lateinit var result: List<LogMessage>
        override fun doRun() {
            result = CommentsRepository.buildCommentTree(commentsPage, downloadTask.commenter)
        }
    }

    companion object {
        private const val TAG = "DownloadRootCommentsTask"
    }
}
