/*
 * Signs a commenter in with a Google access token in three chained network steps. First a new
 * commenter token is fetched as JSON. Next both tokens are sent to the Google login URL as a plain
 * text request. Last, the commenter token is posted to the self URL to fetch the profile into
 * commenter. Each finish handler goes through a companion function to a private handler, which
 * starts the next step only on success. The lateinit commenterToken and commenter become readable
 * only after their steps succeed. AppInitializer.initialize runs before the first request, and the
 * overall outcome is logged when this composite finishes.
 */
package app.comments2

import app.comment.api.CommentoUrls
import app.comments.Commenter
import app.comments.CommenterResult
import app.comments.CommenterTokenInfo
import app.comments.TokenResult
import app.download.TaskFactory
import app.download.TextTask
import app.util2.AppInitializer
import kotlinx.serialization.json.JsonObject
import app.core.Log2
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.CompositeTask

/**
 * Sign in with Google
 */
class SignWithGoogleTokenTask(accessToken: String) : CompositeTask() {
    private val accessToken = accessToken
    /**
     * Assigned by the token handler; the callback and profile steps read it afterwards.
     */
    lateinit var commenterToken: String
    lateinit var commenter: Commenter

    override fun doInit() {
        super.doInit()
        // Runs before the first request is created, as in DownloadRootCommentsTask.
        AppInitializer.initialize()
        downloadCommenterToken()
        // Logs whether the whole sign-in succeeded once this composite task finishes.
        onFinishSignal.addOnce<Any?> {
            Log2.i(TAG, "onFinish: ${isSuccess()}")
        }
    }

    private fun downloadCommenterToken() {
        Log2.i(TAG, "downloadCommenterToken: ...")
        val task = JsonDownloadTask(CommentoUrls.instance.getNewTokenUrl())
        task.headers = CommentoUrls.instance.headers
        task.onFinishSignal.addOnce<Any?> { onCommenterTokenDownloaded(this, task) }
        task.start()
        add(task, false, "successive")
    }

    private fun handleDownloadCommenterTokenResult(task: JsonDownloadTask) {
        val success = task.isSuccess()
        Log2.i(TAG, "handleDownloadCommenterTokenResult: ${success}")
        // A failed download stops the chain without calling errorFinish.
        if (!success) return

        val response = task.json
        // Anything other than a JSON object, including null, is rejected.
        if (response == null || response !is JsonObject) {
            errorFinish(RsError("error", "Error getting token"))
            return
        }
        var result = TokenResult.Parser.parse(response)
        // A response without a commenterToken ends the task with an error, so no login URL is
        // built.
        if (result.commenterToken == null) {
            errorFinish(RsError("error", "No token in response"))
            return
        }
        commenterToken =
            result.commenterToken ?: throw IllegalStateException("Required value was null.".toString())
        // Both tokens are passed explicitly, and the URL builder places them into the login
        // request.
        sendGoogleCallback(commenterToken, accessToken)
    }

    private fun sendGoogleCallback(commenterToken: String, accessToken: String) {
        Log2.i(TAG, "sendGoogleCallback: ...")
        val url = CommentoUrls.instance.getGoogleLoginUrl(commenterToken, accessToken)
        // The callback response is fetched as text, not JSON.
        val task = TaskFactory.createTextTask(url)
        task.start()
        task.onFinishSignal.addOnce<Any?> { onGoogleCallbackSent(this, task) }
        add(task, false, "successive")
    }

    private fun handleSendGoogleCallbackResult(task: TextTask) {
        val success = task.isSuccess()
        Log2.i(TAG, "handleSendGoogleCallbackResult: ${success}")
        // Only the task's success is checked; the response body is never parsed, unlike the Huawei
        // variant, which checks a BaseResponse.
        if (!success) return

        downloadCommenterInfo()
    }

    private fun downloadCommenterInfo() {
        Log2.i(TAG, "downloadCommenterInfo: ...")
        // The profile request body is the commenter token wrapped as JSON.
        val json = CommenterTokenInfo(commenterToken).toJson()
        val task = JsonUploadTask(
            CommentoUrls.instance.getSelfUrl(),
            json
        )
        task.onFinishSignal.addOnce<Any?> { onCommenterInfoDownloaded(this, task) }
        task.headers = CommentoUrls.instance.headers
        // Unlike the earlier steps, this task is not started here; it is only added.
        add(task)
    }

    private fun handleDownloadCommenterInfoResult(task: JsonUploadTask) {
        val success = task.isSuccess()
        Log2.i(TAG, "handleDownloadCommenterInfoResult: ${success}")
        if (!success) return

        val response = task.result
        if (response == null || response !is JsonObject) {
            errorFinish(RsError("error", "Error getting profile"))
            return
        }

        val result = CommenterResult.Parser.parse(response)
        // Both the success flag and a non-null commenter are required before the profile is
        // accepted.
        if (!result.success || result.commenter == null) {
            errorFinish(RsError("error", "Profile missing in response"))
            return
        }
        // This is the final step: after this assignment, commenter is safe to read.
        commenter =
            result.commenter ?: throw IllegalStateException("Required value was null.".toString())
    }

    companion object {
        private const val TAG = "SignWithGoogleTokenTask"


        /**
         * These bridges forward each finished child task to the matching private handler of the
         * given instance.
         */
        fun onCommenterTokenDownloaded(task: SignWithGoogleTokenTask, finishedTask: JsonDownloadTask) {
            task.handleDownloadCommenterTokenResult(finishedTask)
        }

        fun onGoogleCallbackSent(task: SignWithGoogleTokenTask, finishedTask: TextTask) {
            task.handleSendGoogleCallbackResult(finishedTask)
        }

        fun onCommenterInfoDownloaded(task: SignWithGoogleTokenTask, finishedTask: JsonUploadTask) {
            task.handleDownloadCommenterInfoResult(finishedTask)
        }
    }
}
