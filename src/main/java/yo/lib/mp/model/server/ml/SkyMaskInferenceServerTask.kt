/*
 * Runs one server sky-mask inference as a composite of child tasks and ends with mask bytes in
 * maskByteArray or with an error. When started with photo bytes, it uploads the photo. The reply
 * is either the mask itself or a JSON status, and a status leads to a timed wait followed by a
 * mask download. When started with known task params, it goes straight to the download. Each
 * download reply is again either the mask or a status, so waits and downloads alternate until a
 * mask arrives, a failed status comes back or the poll limit is passed. On finish, a done request
 * is sent when both remote ids are known.
 */
package yo.lib.mp.model.server.ml

import app.telemetry.Analytics
import i18n.Strings
import app.download.ByteProcessor
import app.download.BytesTask
import app.download.FormRequestTask
import app.download.TaskFactory
import app.core.Clock
import app.core.Log2 as Log
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DebugTimerTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

class SkyMaskInferenceServerTask : CompositeTask {

    /**
     * Set only by the photo constructor; when it is present, doInit takes the upload path.
     */
    private var photoBytes: ByteArray? = null
    /**
     * Set only by the params constructor; doInit uses it to build the first status and skip the
     * upload.
     */
    private var taskParams: InferenceTaskParams? = null
    /**
     * Latest status from the server. Its taskParams supply the ids in the mask download URL, so it
     * must be set before submitDownloadMaskTask runs.
     */
    var inferenceTaskStatus: SkyMaskInferenceTaskStatus? = null
        private set

    /**
     * Counts status replies to mask downloads; upload replies are not counted. handleTaskStatus
     * gives up once this passes five.
     */
    private var maskDownloadWaitResponseCount = 0
    private var downloadTask: BytesTask? = null
    /**
     * Start time taken in doInit, used for the total duration logged in doFinish.
     */
    private var taskStarTime: Long = 0

    private var waitTask: Task? = null
    /**
     * Holds the mask once an image reply arrives, from either the upload or a download.
     */
    var maskByteArray: ByteArray? = null
        private set

    /**
     * Filled from the upload reply headers; doFinish sends the done request only when both ids are
     * non-null.
     */
    var remoteFileId: String? = null
    var remoteTaskId: String? = null

    /**
     * When true, the upload URL gets an extra queued query parameter.
     */
    private var testDelayOneTime = false
    /**
     * Each nonzero value makes the next download fail with a test error and lowers the counter by
     * one.
     */
    private var testMaskDownloadErrorCounter = 0

    /**
     * Parses a download body by content type: image bytes become the mask, JSON becomes a status,
     * and any other type throws. If the JSON does not parse to a status, result stays null, and
     * handleDownloadMaskResult turns that into a mask download error.
     */
    private class MaskDownloadProcessor(val task: BytesTask) : ByteProcessor() {
        var result: DownloadMaskResult? = null

        override fun process(data: ByteArray) {
            val contentType = checkNotNull(task.contentType)
            val headers = checkNotNull(task.responseHeaders)

            if (contentType.contains("image")) {
                // get inference duration header
                val processingTimeStr = headers["X-Task-Processing-Time"] as String?
                processingTimeStr?.let {
                    // A missing or non-numeric header is skipped without error; only valid numbers
                    // are logged.
                    val processingTimeNum = processingTimeStr.toLongOrNull()
                    processingTimeNum?.let {
                        val processingTimeInMs = it.toLong()
                        InferenceAnalytics.logInferenceExecutionTime("inference", processingTimeInMs)
                    }
                }
                val downloadMaskResult = DownloadMaskResult()
                downloadMaskResult.maskBytes = data
                this.result = downloadMaskResult
            } else if (contentType.contains("json")) {
                val str = data.decodeToString()
                val json = JsonUtils.parseJson(str)
                val status = SkyMaskInferenceTaskStatus.parseJson(json)
                if (status == null) {
                    InferenceAnalytics.logServerInferenceError("downloadMaskJsonParse")
                    return
                }
                val downloadMaskResult = DownloadMaskResult()
                downloadMaskResult.taskStatus = status
                this.result = downloadMaskResult
            } else {
                throw IllegalStateException("Unexpected data type: $contentType")
            }
        }
    }

    constructor() : super()

    /**
     * Upload path: doInit sends these bytes to the server.
     */
    constructor(photoBytes: ByteArray) : this() {
        this.photoBytes = photoBytes
        this.taskParams = null
        name = "SkyMaskInferenceServerTask"
    }

    /**
     * Download path for a job already on the server. No upload happens here, so the remote ids
     * stay unset unless they are assigned from outside.
     */
    constructor(taskParams: InferenceTaskParams) : this() {
        this.photoBytes = null
        this.taskParams = taskParams
    }

    /**
     * Builds a JSON POST with an empty body to the done path for the captured task and file ids,
     * with the client id as a query parameter.
     */
    private fun createDoneTask(): Task {
        val remoteTaskId = this.remoteTaskId
        val remoteFileId = this.remoteFileId
        val clientId = YoServer.clientId

        val url = "${YoServer.ML_URL_SCHEME}ml.${YoModel.rootDomain}/q_sky_mask/$remoteTaskId/$remoteFileId/done?cid=$clientId"
        return TaskFactory.createJsonPost(url, "")
    }

    /**
     * Handles a successful download. A null result means the JSON reply did not parse. A status
     * means the job is still running and another wait may follow. Mask bytes end the polling. A
     * result with neither field is also a mask download error.
     */
    private fun handleDownloadMaskResult(result: DownloadMaskResult?) {
        Log.debug("SkyMaskInferenceServerTask", "handleDownloadMaskResult: $result")
        if (result == null) {
            errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null as String?, null))
            return
        }
        if (result.taskStatus != null) {
            // Incremented before handleTaskStatus so that its limit check counts this reply.
            maskDownloadWaitResponseCount++
            handleTaskStatus(result.taskStatus!!)
        } else if (result.maskBytes != null) {
            maskByteArray = result.maskBytes
            Analytics.instance.logEvent("server_sky_inference_success", null)
        } else {
            errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null as String?, null))
        }
    }

    /**
     * Decides what a status reply leads to. The loop body runs once, and break only skips the
     * later checks. A failed status ends the task with an inference error carrying the server's
     * error code. Otherwise the count is checked: replies one to five each schedule a wait, and
     * the sixth ends the task with a mask download error.
     */
    private fun handleTaskStatus(taskStatus: SkyMaskInferenceTaskStatus) {
        // Asserts that this runs on the Clock controller thread, because errorFinish is called
        // here instead of the thread-safe variant.
        Clock.threadController().checkThread()
        val i = maskDownloadWaitResponseCount
        Log.debug("SkyMaskInferenceServerTask", "handleTaskStatus: status=$taskStatus, requestCount=$i")
        val status = taskStatus.status
        while (true) {
            if (status == "failed") {
                errorFinish(RsError(ID_INFERENCE_ERROR, taskStatus.errorCode, null))
                break
            }
            val maxQueryCount = 5
            if (maskDownloadWaitResponseCount > maxQueryCount) {
                InferenceAnalytics.logServerInferenceError("coupons_$maxQueryCount")
                errorFinish(RsError(ID_MASK_DOWNLOAD_ERROR, null as String?, null))
                break
            }
            // Stored so that the next download builds its URL from this status's task params.
            inferenceTaskStatus = taskStatus
            InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime)

            submitWaitTask(taskStatus.processingTime)
            break
        }
    }

    /**
     * Handles the upload reply. A mask finishes the work at once. Otherwise, unless the task is
     * cancelled, a status is stored and either fails the task or schedules a wait of the server's
     * processing time before the first download.
     */
    private fun handleUploadPhotoResult(result: DownloadMaskResult) {
        Log.debug("SkyMaskInferenceServerTask", "handleUploadPhotoResult: $result")
        if (result.maskBytes != null) {
            maskByteArray = result.maskBytes
            Analytics.instance.logEvent("server_sky_inference_success", null)
        } else if (!this.isCancelled) {
            val inferenceTaskStatus = result.taskStatus
            if (inferenceTaskStatus != null) {
                this.inferenceTaskStatus = inferenceTaskStatus
                if (inferenceTaskStatus.status == "failed") {
                    val error = RsError(ID_INFERENCE_ERROR, inferenceTaskStatus.errorCode, null)
                    errorFinishThreadSafe(error)
                } else {
                    InferenceAnalytics.logServerInferenceWaitTimeInMillis(inferenceTaskStatus.processingTime)
                    this.submitWaitTask(inferenceTaskStatus.processingTime)
                }
            }
        }
    }

    /**
     * Passes the upload child's own error on as this task's error; the upload must have set one.
     */
    private fun onUploadPhotoError(uploadTask: FormRequestTask) {
        val error: RsError? = uploadTask.error
        checkNotNull(error)
        Log.debug("SkyMaskInferenceServerTask", "onUploadPhotoError(), error...\n$error")
        errorFinishThreadSafe(error)
    }

    /**
     * A cancelled task stops here instead of starting another download.
     */
    private fun onWaitTaskFinish() {
        Log.debug("SkyMaskInferenceServerTask", "onWaitTaskFinish")
        if (this.isCancelled) {
            return
        }
        this.submitDownloadMaskTask()
    }

    /**
     * Adds a child task that fetches the mask for the current status's ids; for example, task 42
     * and file abc give the path /q_sky_mask/42/abc. Only a successful finish reaches
     * handleDownloadMaskResult, and the error listener only logs to analytics.
     */
    private fun submitDownloadMaskTask() {
        Log.debug("SkyMaskInferenceServerTask", "submitDownloadMaskTask")
        val taskParams = checkNotNull(inferenceTaskStatus?.taskParams)
        val base = YoServer.ML_URL_SCHEME
        val domain = YoModel.rootDomain
        val path = "/q_sky_mask/${taskParams.taskId}/${taskParams.fileId}"
        val url = "${base}ml.$domain$path"
        val task = TaskFactory.createBytesTask(url)
        task.userCanRetryAfterError = true
        val processor = MaskDownloadProcessor(task)
        task.result = processor

        fun onDownloadError(e: Event) {
            InferenceAnalytics.logServerInferenceError("downloadMask")
        }

        task.onErrorSignal.add(::onDownloadError)
        task.setOnFinishCallbackFun {
            // Detaches the error listener once the download has finished.
            task.onErrorSignal.remove(::onDownloadError)
            if (task.isSuccess) {
                this.handleDownloadMaskResult(processor.result)
            }
        }
        this.downloadTask = task
        add(task)

        // Test hook: while the counter is nonzero, the download is failed right after it is added.
        if (testMaskDownloadErrorCounter != 0) {
            Log.warn("Test finish download task with error")
            testMaskDownloadErrorCounter--
            task.errorFinish(RsError("error", "Test error"))
        }
    }

    /**
     * Adds a multipart upload that sends the photo as photo.jpg along with two blur form fields;
     * the reply is handled in the finish callback.
     */
    private fun submitUploadPhotoTask() {
        Log.debug("SkyMaskInferenceServerTask", "submitUploadPhotoTask:")
        Analytics.instance.logEvent("server_sky_inference_upload", null)

        val uri = "${YoServer.ML_URL_SCHEME}ml.${YoModel.rootDomain}/q_sky_mask?cid=${YoServer.clientId}"
        val uploadUrl = if (testDelayOneTime) uri + "&queued=1" else uri
        val task = TaskFactory.createMultipartUpload(uploadUrl)
        task.userCanRetryAfterError = true
        task.formFields.run {
            put("k_blur", "1")
            put("s_blur", "1")
            val photoBytes = checkNotNull(this@SkyMaskInferenceServerTask.photoBytes)
            put("file", FormRequestTask.FormPart("photo.jpg", "image/jpeg", photoBytes))
        }

        fun onUploadError(e: Event) {
            Log.warn("UploadError, error...\n" + task.error)
        }

        task.onErrorSignal.add(::onUploadError)

        task.setOnFinishCallbackFun {
            // Measured from the upload child's start, so it is logged even for a cancelled upload.
            InferenceAnalytics.logInferenceExecutionTime("photo upload", Clock.currentTimeMs() - task.startMs)
            task.onErrorSignal.remove(::onUploadError)
            // A cancelled upload stops here, before the ids are read or any error is reported.
            if (task.isCancelled) {
                return@setOnFinishCallbackFun
            }

            // The ids are read before the body check, so doFinish can send the done request even
            // when the upload then fails.
            remoteTaskId = task.responseHeaders?.get("X-Task-ID") as String?
            remoteFileId = task.responseHeaders?.get("X-File-ID") as String?

            val bytes = task.fileBytes
            // No body means the upload failed, and its error becomes this task's error.
            if (bytes == null) {
                checkNotNull(task.error)
                onUploadPhotoError(task)
                return@setOnFinishCallbackFun
            }

            val contentType = task.contentType
            val downloadMaskResult: DownloadMaskResult
            // An image reply means the server already finished inference within the upload
            // request, so no wait or download follows.
            if (contentType != null && contentType.contains("image")) {
                InferenceAnalytics.logInferenceExecutionTime("mask download", Clock.currentTimeMs() - task.startMs)
                val processingTimeStr = task.headers["X-Task-Processing-Time"] as String?
                processingTimeStr?.let {
                    val processingTime = processingTimeStr.toLongOrNull()
                    processingTime?.let {
                        InferenceAnalytics.logInferenceExecutionTime("inference", processingTime.toLong())
                    }
                }
                downloadMaskResult  = DownloadMaskResult()
                downloadMaskResult.maskBytes = bytes
            } else if (contentType != null && contentType.contains("json")) {
                val str = bytes.decodeToString()
                val json = JsonUtils.parseJson(str)
                // JSON holds a job status; if it does not parse, the task fails with a translated
                // generic error.
                val status = SkyMaskInferenceTaskStatus.parseJson(json)
                if (status == null) {
                    InferenceAnalytics.logServerInferenceError("photoUploadJsonParse")
                    errorFinish(RsError("error", Strings.translate("Error")))
                    return@setOnFinishCallbackFun
                }
                downloadMaskResult  = DownloadMaskResult()
                downloadMaskResult.taskStatus = status
            } else {
                // A missing or unknown content type throws inside the finish callback.
                throw IllegalStateException("Unexpected response type=$contentType")
            }
            handleUploadPhotoResult(downloadMaskResult)
        }
        this.add(task)
    }

    /**
     * Waits before the next download. The server's estimate is logged as given but capped at one
     * minute: 90000 ms waits 60000 ms, and 4000 ms waits 4000 ms. The listener fires once and
     * starts the download unless the task was cancelled.
     */
    private fun submitWaitTask(delayMillis: Long) {
        Log.debug("SkyMaskInferenceServerTask", "submitWaitTask: $delayMillis (${delayMillis/1000} sec)")
        InferenceAnalytics.logInferenceExecutionTime("wait", delayMillis)
        val task = DebugTimerTask(delayMillis.coerceAtMost(60 * 1000L))
        task.onFinishSignal.listenOnce { onWaitTaskFinish() }
        waitTask = task
        add(task)
    }

    /**
     * After the composite finishes, logs the time since doInit. When both remote ids are known, it
     * starts the done request directly instead of adding it as a child.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        InferenceAnalytics.logInferenceExecutionTime("total", Clock.currentTimeMs() - taskStarTime)

        val remoteTaskId = remoteTaskId
        val remoteFileId = remoteFileId
        if (remoteTaskId != null && remoteFileId!=null) {
            createDoneTask().start()
        }
    }

    /**
     * Chooses the entry path. Photo bytes mean an upload, params mean a direct download using a
     * status built from them, and neither (the no-arg constructor) throws.
     */
    override fun doInit() {
        taskStarTime = Clock.currentTimeMs()
        when {
            photoBytes != null -> submitUploadPhotoTask()
            taskParams == null -> throw Error("Not implemented")
            else -> {
                inferenceTaskStatus = SkyMaskInferenceTaskStatus(1, checkNotNull(taskParams), null, null)
                submitDownloadMaskTask()
            }
        }
    }

    companion object {
        /**
         * ID_MASK_DOWNLOAD_ERROR covers a missing or unusable download result and the poll limit;
         * ID_INFERENCE_ERROR marks a failed server status.
         */
        const val ID_MASK_DOWNLOAD_ERROR = "maskDownloadError"
        const val ID_INFERENCE_ERROR = "inferenceError"
        const val KEY_HEADER_TASK_ID = "X-Task-ID"
        const val KEY_HEADER_FILE_ID = "X-File-ID"
    }
}
