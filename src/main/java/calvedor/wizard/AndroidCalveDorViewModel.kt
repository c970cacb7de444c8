/*
 * Android side of the CalveDor wizard step: it keeps the page's photo, texts and task progress in
 * an observable ViewState and turns the model's task errors into ShowTaskError events. Each
 * inference task the base model starts gets progress and finish listeners; progress updates the
 * state, and a finished task either ends the wizard or is left for the error path. The result
 * callback and finish() are held back while the view is paused and run in onResume.
 */
package calvedor.wizard

import android.net.Uri
import i18n.Strings
import wizard.WizardResult
import v4.Logger
import image.ImageData
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.window.edit.CalveDorViewModel

class AndroidCalveDorViewModel : CalveDorViewModel() {
    sealed class ViewEvent {
        data class ShowTaskError(val message: String?) : ViewEvent()
    }

    data class ViewState(
        val photoUri: Uri?,
        val waitMessage: String,
        val disclaimer: String,
        val progress: Int,
    )

    // Callback held back while the view is paused, run on resume
    private var pendingCallback: (() -> Unit)? = null
    private var pendingFinish: Boolean = false
    /**
     * Starts true, so a result or finish() that arrives before the first onResume is deferred, not
     * delivered.
     */
    private var paused: Boolean = true
    private val errorEvents = EventDispatcher()
    private val viewStateFlow = ObservableValue(
        ViewState(
            photoUri = null,
            waitMessage = "",
            disclaimer = "",
            progress = 0,
        )
    )

    fun getErrorEvents(): EventDispatcher = errorEvents

    fun getViewState(): ObservableValue<ViewState> = viewStateFlow

    /**
     * Failed tasks end the wizard only when the server's code is "sky_not_found"; any other
     * failure returns here and is reported through lastTaskError instead.
     */
    private val finishListener = listener@{ e: Event ->
        val event = e as? TaskEvent ?: return@listener
        val task = event.getTask() as SkyMaskInferenceServerTask
        // The progress listener is dropped on every finish, success or not, so a retried task does
        // not stack listeners.
        task.onProgressSignal.remove(progressListener)
        if (!task.isSuccess()) {
            val status = task.inferenceTaskStatus
            if (status?.errorCode != "sky_not_found") {
                return@listener
            }
        }
        done()
    }

    private fun emitError(e: RsError?) {
        val message = e?.errorMessage ?: Strings.get("Error")
        errorEvents.dispatch(ViewEvent.ShowTaskError(message))
    }

    private val progressListener = listener@{ e: Event ->
        val event = e as? TaskEvent ?: return@listener
        // units is made a Float first so the division is not integer division; 3 of 12 units gives
        // 0.25 * 100 = 25.
        val progress = (event.units.toFloat() / event.totalUnits * 100).toInt()
        viewStateFlow.value = viewStateFlow.value.copy(progress = progress)
    }

    override fun beforeOpenView(landscapeId: String, photo: ImageData, thumbnail: ImageData?, callback: (WizardResult.Action, ImageData?) -> Unit) {
        super.beforeOpenView(landscapeId, photo, thumbnail, callback)
        // Wraps the caller's callback: while paused the call is stored, and a later result
        // overwrites an earlier one, so only the last is delivered on resume.
        _callback = { success, photo ->
            if (paused) {
                pendingCallback = {
                    pendingCallback = null
                    callback(success, photo)
                }
            } else {
                callback(success, photo)
            }
        }
    }

    override fun finish() {
        // Deferred finish is replayed once by onResume.
        if (paused) {
            pendingFinish = true
            return
        }
        super.finish()
    }

    init {
        onInferenceTaskStart.subscribe { task: Any? ->
            observeTask(task as SkyMaskInferenceServerTask)
        }
        // One subscriber for the model's life, so each error is emitted once whatever the number of
        // tasks. A cleared error (null, on a new load or when a retried task finishes) is no error.
        lastTaskError.addListener { if (it != null) emitError(it) }
    }

    private fun observeTask(task: SkyMaskInferenceServerTask) {
        task.onProgressSignal.add(progressListener)
        task.onFinishSignal.subscribe(finishListener)
    }

    fun finishWizard() {
        Logger.logWithTag("AuthorLandscape.Wizard", "AndroidCalveDorViewModel.onViewCreated()")
        done()
    }


    fun onViewCreated() {
        Logger.log("AndroidCalveDorViewModel.onViewCreated()")
        attach()
        // Content URIs are resolved through UrlContent; any other id is used as a path prefix, so
        // "/data/land" shows "/data/land/photo.jpg".
        if (landscapeId.startsWith("content")) {
            updateViewStateFromContent()
        } else {
            viewStateFlow.update(
                ViewState(
                    photoUri = Uri.parse(landscapeId + "/photo.jpg"),
                    waitMessage = waitMessage,
                    disclaimer = disclaimer,
                    progress = 0,
                )
            )
        }
    }

    fun onPause() {
        paused = true
    }

    fun onResume() {
        paused = false
        // The held callback runs before a held finish, keeping the order the calls were made in.
        pendingCallback?.invoke()
        pendingCallback = null
        if (pendingFinish) {
            finish()
        }
        pendingFinish = false
    }

    private fun updateViewStateFromContent() {
        // Only a directory content URI is searched for photo.jpg; a file URI, or a directory
        // without that file, leaves photoUri null.
        val photoUri = if (UrlContent.isDirectory(landscapeId)) {
            val dir = Uri.parse(landscapeId)
            val doc = UrlContent.findFileInContentUrl(dir, "photo.jpg")
            doc?.getUri()
        } else {
            null
        }
        viewStateFlow.update(
            ViewState(
                photoUri = photoUri,
                waitMessage = waitMessage,
                disclaimer = disclaimer,
                progress = 0,
            )
        )

    }
}
