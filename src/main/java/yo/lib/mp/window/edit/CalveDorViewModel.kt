/*
 * Sends the chosen photo to a server-side sky mask inference task, then reports the user's choice
 * through a callback. beforeOpenView must run first, because it fills the lateinit photo and
 * callback that later calls read. If the task fails, the failing event is recorded and the auto
 * repeater starts, and its action calls retry. When the task finishes, the handlers are removed,
 * the repeater stops and the resulting mask is stored.
 */
package yo.lib.mp.window.edit

import i18n.Strings
import image.ImageData
import rs.lib.mp.event.Event
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.NotificationLayoutConfig
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.ViewModel
import app.core.AutoRepeater as CycleController
import app.core.Log2 as Log
import wizard.WizardResult
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

open class CalveDorViewModel : ViewModel() {
    companion object {
        const val MAX_INFERENCE_PHOTO_WIDTH = 1920
    }

    lateinit var landscapeId: String

    lateinit var photo: ImageData
        private set

    var currentMask: ImageData? = null

    val originalPhotoImageId = "paris"

    val resultMp4VideoName = "paris_scroll"

    /**
     * Set only by beforeOpenView, so reading callback before that call throws, since the property
     * is lateinit.
     */
    protected lateinit var _callback: (WizardResult.Action, ImageData?) -> Unit

    val callback: (WizardResult.Action, ImageData?) -> Unit
        get() = _callback

    var onFinish: (() -> Unit)? = null
    var isFinished = false
    var onChange: (() -> Unit)? = null
    var autoRepeater: CycleController? = null
    var lastTaskEvent: TaskEvent? = null
    /**
     * Holds the error of the latest failed attempt. It is reset to null when a new load starts or
     * a task finishes.
     */
    var lastTaskError = NotificationLayoutConfig<RsError?>(null)
    var inferenceTask: SkyMaskInferenceServerTask? = null
    val onInferenceTaskStart = EventDispatcher()

    open fun beforeOpenView(landscapeId: String, photo: ImageData, currentMask: ImageData?, callback: (WizardResult.Action, ImageData?) -> Unit) {
        this.landscapeId = landscapeId
        this.photo = photo
        this.currentMask = currentMask
        this._callback = callback
    }

    /**
     * Inference runs only when beforeOpenView got no mask, so a step opened with an existing mask
     * does not resend the photo.
     */
    fun attach() {
        if (currentMask == null) {
            asyncLoadPhotoMask()
        }
    }

    fun detach() {
        inferenceTask?.cancel()
    }

    private fun asyncLoadPhotoMask() {
        Log.info("AuthorLandscape.Wizard", "asyncLoadPhotoMask")
        lastTaskEvent = null
        lastTaskError.apply(null)

        // Disposes any repeater from an earlier load before replacing it, so only one retry loop
        // belongs to this view model.
        if (autoRepeater != null) {
            autoRepeater?.dispose()
        }

        autoRepeater = CycleController({
            retry()
        })

        var task = SkyMaskInferenceServerTask(photo.bytes)
        inferenceTask = task

        // addOnce forwards only the first start signal, passing the task itself to
        // onInferenceTaskStart listeners.
        task.onStartSignal.addOnce<Any?> {
            onInferenceTaskStart.dispatch(task)
        }

        task.onErrorSignal.add(::onInferenceTaskError)
        task.onFinishSignal.add(::onInferenceTaskFinish)
        task.start()
    }

    private fun onInferenceTaskError(event: Event) {
        val e = event as TaskEvent
        e.markDone()
        // The event is stored so that retry can later call its retryCallback.
        lastTaskEvent = e
        lastTaskError.apply(e.task.error)

        if (autoRepeater != null) {
            autoRepeater?.start()
        }
    }

    private fun onInferenceTaskFinish(event: Event) {
        val e = event as TaskEvent
        val task = e.task as SkyMaskInferenceServerTask
        Log.info("AuthorLandscape.Wizard", "onInferenceTaskFinish: ok=" + task.isSuccess)
        lastTaskError.apply(null)

        task.onErrorSignal.remove(::onInferenceTaskError)
        task.onFinishSignal.remove(::onInferenceTaskFinish)
        inferenceTask = null
        autoRepeater?.stop()

        var maskByteArray = task.maskByteArray
        if (maskByteArray != null) {
            // Width and height are passed as -1. A finish without mask bytes sets currentMask to
            // null, so done then reports no mask.
            currentMask = ImageData(maskByteArray, -1, -1)
        } else {
            currentMask = null
        }
    }

    /**
     * Reports DONE with a null mask, while done passes currentMask.
     */
    fun onSkip() {
        Log.info("AuthorLandscape.Wizard", "onSkip()")
        callback.invoke(WizardResult.Action.DONE, null)
        finish()
    }

    fun goBack() {
        Log.info("AuthorLandscape.Wizard", "goBack()")
        callback.invoke(WizardResult.Action.BACK, null)
        finish()
    }

    fun done() {
        Log.info("AuthorLandscape.Wizard", "done(), mask=" + currentMask)
        callback.invoke(WizardResult.Action.DONE, currentMask)
        finish()
    }

    protected open fun finish() {
        // isFinished is set before onFinish runs, so the listener already sees the step as
        // finished.
        isFinished = true
        Log.info("AuthorLandscape.Wizard", "finish()")
        onFinish?.invoke()
    }

    val title: String
        get() = Strings.translate("New landscape") + " - " + Strings.translate("Sky")

    val header: String
        get() = Strings.translate("Do you want the sky to reflect the weather?")

    // Re-runs the failed task through the retry callback of its last error event
    fun retry() {
        // checkNotNull throws IllegalStateException when no error event has been recorded yet.
        checkNotNull(lastTaskEvent).retryCallback?.onRetry(true, true)
    }


    val waitMessage: String
        get() = Strings.translate("Detecting the sky on the image") + "..."

    override fun onDispose() {

    }

    val message: String
        get() = Strings.translate("YoWindow will cut out the sky from the picture to display the actual weather instead")

    val disclaimer: String
        get() = Strings.translate("Your photo will be sent to YoWindow server to detect the sky.") + " " + Strings.translate("The photo will NOT be kept on the server.")
}
