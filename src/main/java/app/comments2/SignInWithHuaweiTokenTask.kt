/*
 * Signs a commenter in with a Huawei ID token in three chained network steps. First a new
 * commenter token is fetched. Next the commenter token and the Huawei token are sent to the Huawei
 * login URL. Last, the commenter token is posted to the self URL to get the commenter profile.
 * Each step's finish handler goes through a companion function to a private handler, which checks
 * the result and starts the next step. The two lateinit properties are set as steps succeed; a
 * failed network step just stops the chain, while an unusable response calls errorFinish.
 */
package app.comments2

import app.comment.api.CommentoUrls
import app.comments.BaseResponse
import app.comments.Commenter
import app.comments.CommenterResult
import app.comments.CommenterTokenInfo
import app.comments.TokenResult
import kotlinx.serialization.json.JsonObject
import app.core.Log2
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.CompositeTask

/**
 * Sign in with Huawei
 */
class SignInWithHuaweiTokenTask(huaweiIdToken: String) : CompositeTask() {
    private val huaweiIdToken = huaweiIdToken
    /**
     * Assigned by the token handler; the callback and profile steps read it and start only after
     * it is set.
     */
    lateinit var commenterToken: String
    lateinit var commenter: Commenter

    override fun doInit() {
        super.doInit()
        downloadCommenterToken()
    }

    private fun downloadCommenterToken() {
        Log2.i("SignInWithHuaweiToken", "downloadCommenterToken: ...")
        val task = JsonDownloadTask(CommentoUrls.instance.getNewTokenUrl())
        task.headers = CommentoUrls.instance.headers
        // The lambda goes through the companion bridge to reach the private handler.
        task.onFinishSignal.addOnce<Any?> { onCommenterTokenDownloaded(this, task) }
        task.start()
        add(task, false, "successive")
    }

    private fun handleDownloadCommenterTokenResult(task: JsonDownloadTask) {
        val success = task.isSuccess()
        Log2.i("SignInWithHuaweiToken", "handleDownloadCommenterTokenResult: ${success}")
        // A failed download stops the chain here without errorFinish.
        if (!success) return

        val response = task.json
        // Anything other than a JSON object, including null, is treated as a failed token request.
        if (response == null || response !is JsonObject) {
            errorFinish(RsError("error", "Error getting token"))
            return
        }
        var result = TokenResult.Parser.parse(response)
        if (result.commenterToken == null) {
            errorFinish(RsError("error", "No token in response"))
            return
        }
        commenterToken =
            result.commenterToken ?: throw IllegalStateException("Required value was null.".toString())
        // The next step starts only after the token is stored, because the login URL is built from
        // it.
        sendHuaweiCallback()
    }

    private fun sendHuaweiCallback() {
        Log2.i("SignInWithHuaweiToken", "sendHuaweiCallback: ...")
        // Both tokens are placed into the URL that CommentoUrls builds.
        val url = CommentoUrls.instance.getHuaweiLoginUrl(commenterToken, huaweiIdToken)
        val task = JsonDownloadTask(url)
        task.start()
        task.onFinishSignal.addOnce<Any?> { SignInWithHuaweiTokenTask.onHuaweiCallbackSent(this, task) }
        add(task, false, "successive")
    }

    private fun handleSendHuaweiCallbackResult(task: JsonDownloadTask) {
        val success = task.isSuccess()
        Log2.i("SignInWithHuaweiToken", "handleSendHuaweiCallbackResult: ${success}")
        if (!success) return

        // A null here means the body was not a JSON object.
        val response = task.getJsonObject()
        if (response == null) {
            errorFinish(RsError("error", "Not json response"))
            return
        }
        val baseResponse = BaseResponse.Parser.parse(response)
        // A server-side failure uses the server's message, or "Error response" if it has none.
        if (!baseResponse.success) {
            errorFinish(RsError("error", baseResponse.message ?: "Error response"))
            return
        }
        downloadCommenterInfo()
    }

    private fun downloadCommenterInfo() {
        Log2.i("SignInWithHuaweiToken", "downloadCommenterInfo: ...")
        // The profile request body is the commenter token wrapped as JSON.
        val json = CommenterTokenInfo(commenterToken).toJson()
        val task = JsonUploadTask(
            CommentoUrls.instance.getSelfUrl(),
            json
        )
        task.onFinishSignal.addOnce<Any?> { SignInWithHuaweiTokenTask.onCommenterInfoDownloaded(this, task) }
        task.headers = CommentoUrls.instance.headers
        // Unlike the two earlier steps, this task is not started here; it is only added.
        add(task)
    }

    private fun handleDownloadCommenterInfoResult(task: JsonUploadTask) {
        val success = task.isSuccess()
        Log2.i("SignInWithHuaweiToken", "handleDownloadCommenterInfoResult: ${success}")
        if (!success) return

        val response = task.result
        if (response == null || response !is JsonObject) {
            errorFinish(RsError("error", "Error getting profile"))
            return
        }

        val result = CommenterResult.Parser.parse(response)
        // Both the success flag and a non-null commenter are required.
        if (!result.success || result.commenter == null) {
            errorFinish(RsError("error", "Profile missing in response"))
            return
        }
        // This is the last step: nothing more is started, and commenter becomes safe to read.
        commenter =
            result.commenter ?: throw IllegalStateException("Required value was null.".toString())
    }

    companion object {
        /**
         * Each bridge function forwards one step's finished task to the matching private handler
         * of the given instance.
         */
        fun onCommenterTokenDownloaded(task: SignInWithHuaweiTokenTask, finishedTask: JsonDownloadTask) {
            task.handleDownloadCommenterTokenResult(finishedTask)
        }

        fun onHuaweiCallbackSent(task: SignInWithHuaweiTokenTask, finishedTask: JsonDownloadTask) {
            task.handleSendHuaweiCallbackResult(finishedTask)
        }

        fun onCommenterInfoDownloaded(task: SignInWithHuaweiTokenTask, finishedTask: JsonUploadTask) {
            task.handleDownloadCommenterInfoResult(finishedTask)
        }
    }
}
