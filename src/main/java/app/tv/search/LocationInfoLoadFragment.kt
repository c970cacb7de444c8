/*
 * Loads location info for locationId on a TV error-screen fragment, showing a spinner child
 * fragment while the download runs. onCreate adds the spinner and onStart builds a server request
 * and starts a LocationInfoDownloadTask. The finish listener removes the spinner, copies the
 * task's info into locationInfo, then shows a retry screen on error or closes the fragment on
 * success. cancelAndRemove cancels a running task, fires pendingSignal, removes this fragment and
 * pops the back stack, and the stopped flag keeps onStop from repeating that. locationId must be
 * set before onStart.
 */
package app.tv.search

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.leanback.app.ErrorSupportFragment
import app.core.DebugFlags
import app.core.Log2
import i18n.Strings
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.TaskEvent
import app.widget3.Drawables
import yo.app.R
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

class LocationInfoLoadFragment : ErrorSupportFragment() {
    /**
     * Set by cancelAndRemove, so onStop skips a second teardown once the fragment has already
     * closed itself.
     */
    private var stopped = false
    private lateinit var spinnerFragment: SpinnerFragment
    /**
     * Set in onStart and cleared by the listener on success or cancellation; onStart throws if it
     * is still set.
     */
    private var infoLoadTask: LocationInfoDownloadTask? = null

    var locationId: String? = null
    var locationName: String? = null
    var locationInfo: LocationInfo? = null
    /**
     * Fired by cancelAndRemove, so it fires on success, on stop during loading and on a missing
     * locationId.
     */
    val pendingSignal = EventDispatcher2()

    private val taskFinishListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            e as TaskEvent
            val fragmentManager = requireActivity().supportFragmentManager
            // The spinner is removed on every finish, before the outcome is looked at.
            fragmentManager.beginTransaction().remove(spinnerFragment).commit()
            val task = infoLoadTask ?: throw IllegalStateException("Required value was null.")
            // Copied even when the task was cancelled or failed, so it holds whatever the task has
            // at that point.
            locationInfo = task.info
            // A cancelled task is only detached here; no removal happens, since cancelAndRemove,
            // which cancels it, already removes the fragment.
            if (task.isCancelled) {
                task.onFinishSignal.removeListener(this)
                task.let { infoLoadTask = null }
                return
            }

            val error = task.error
            if (error != null) {
                // Keep listening, the task may be retried from the error screen
                e.markDone()
                showError(e.retryCallback, error)
                return
            }

            task.onFinishSignal.removeListener(this)
            infoLoadTask = null
            // Success path: the listener and task are dropped first so cancelAndRemove finds no
            // task to cancel.
            cancelAndRemove()
        }
    }

    private fun cancelAndRemove() {
        stopped = true
        val task = infoLoadTask
        // A task that already finished is left alone; only one still running is cancelled.
        if (task != null && task.isRunning) {
            task.cancel()
        }

        pendingSignal.fire()
        val fragmentManager = requireActivity().supportFragmentManager
        fragmentManager.beginTransaction().remove(this).commit()
        fragmentManager.popBackStack()
    }

    /**
     * For locationName "Paris" this gives "Paris - " followed by the translated "Loading" and
     * "...".
     */
    private fun getLoadingTitle() = "$locationName - ${Strings.get("Loading")}..."

    companion object {

    }

    private fun showError(retryCallback: TaskEvent.RetryCallback?, t: Exception) {
        title = locationName
        imageDrawable = resources.getDrawable(Drawables.errorImage, null)
        message = Strings.get("Network error")
        setDefaultBackground(true)
        buttonText = Strings.get("Retry")
        setButtonClickListener { view ->
            retryLoad(retryCallback, view)
        }
    }

    private fun retryLoad(retryCallback: TaskEvent.RetryCallback?, view: View?) {
        title = getLoadingTitle()
        // With a null callback only the title changes and nothing is retried.
        retryCallback?.onRetry(true, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getLoadingTitle()
        spinnerFragment = SpinnerFragment()
        val fragmentManager = requireActivity().supportFragmentManager
        // The spinner goes into the activity's R.id.search_fragment container, which is why the
        // listener removes it through the activity's fragment manager.
        fragmentManager.beginTransaction().add(R.id.search_fragment, spinnerFragment).commit()
    }

    override fun onStart() {
        super.onStart()

        if (infoLoadTask != null) {
            throw java.lang.RuntimeException("infoLoadTask is not null")
        }
        val id = locationId
        if (id == null) {
            // Release builds throw on a missing id; other builds report it and close the fragment
            // instead.
            if (DebugFlags.releaseBuild) {
                throw java.lang.RuntimeException("locationId is null, unexpected")
            }
            DebugFlags.assertWithLabel("LocationInfoLoadFragment.doStart(), locationId=null", Log2.currentStackTrace())
            cancelAndRemove()
            return
        }
        val requester = ServerLocationInfoRequest(id)
        requester.clientItem = "LocationInfoLoadFragment"
        val task = LocationInfoDownloadTask(requester)
        // The listener is attached and infoLoadTask stored before start, because the listener
        // reads infoLoadTask and throws when it is null.
        task.onFinishSignal.addListener(this.taskFinishListener)
        infoLoadTask = task
        task.start()
    }

    override fun onStop() {
        super.onStop()
        if (stopped) return
        // Leaving the screen while loading cancels the task and closes the fragment.
        cancelAndRemove()
    }

    class SpinnerFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // A null container throws, so this fragment must be added to a view container.
            val root = container ?: throw IllegalStateException("Required value was null.")
            val result = ProgressBar(root.context)
            // Size and centering are set only for a FrameLayout parent; otherwise the ProgressBar
            // keeps default layout params.
            if (root is FrameLayout) {
                val width = resources.getDimensionPixelSize(R.dimen.spinner_width)
                val height = resources.getDimensionPixelSize(R.dimen.spinner_height)
                result.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            }
            return result
        }
    }
}
