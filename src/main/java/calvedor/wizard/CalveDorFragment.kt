/*
 * Fragment for the wizard's sky cutout page, driven by AndroidCalveDorViewModel. When its view is
 * created it subscribes to the model's error events and view state and removes both in
 * onDestroyView, so a rebuilt view never gets double updates. Pause and resume are forwarded to
 * the model, which holds results back while paused. Errors open a Retry/Cancel dialog, and back
 * actions route to goBack.
 */
package calvedor.wizard

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseCardFragment
import app.telemetry.CrashReporting
import app.core.Log2
import i18n.Strings
import image.ImageData
import rs.lib.mp.event.EventDispatcher2
import yo.app.R

class CalveDorFragment : BaseCardFragment() {
    /**
     * Lazy, so the model is fetched on first use; ViewModelProvider needs the fragment attached,
     * which onAttachSignal tells callers.
     */
    private val viewModelLazy = kotlin.lazy { ViewModelProvider(this).get(AndroidCalveDorViewModel::class.java) }

    private val viewModel get() = viewModelLazy.value

    /**
     * Kept in fields so the same instances can be removed in onDestroyView; a fresh lambda there
     * would not match.
     */
    private val errorListener: (AndroidCalveDorViewModel.ViewEvent) -> Unit = { handleEvent(it) }

    private val viewStateListener: (AndroidCalveDorViewModel.ViewState) -> Unit = { renderViewState(it) }

    /** Dispatched when the fragment is attached to its host; the wizard can be started from then on. */
    val onAttachSignal = EventDispatcher2()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onAttachSignal.dispatch()
    }

    /** Starts the wizard on the landscape's photo; the callback gets the result's action and photo. */
    fun start(landscapeId: String, photo: ImageData, thumbnail: ImageData?, callback: (Any?, Any?) -> Unit) {
        // Adapts the model's typed callback to the untyped one callers pass.
        viewModel.beforeOpenView(landscapeId, photo, thumbnail) { action, result -> callback(action, result) }
    }

    private fun handleEvent(event: AndroidCalveDorViewModel.ViewEvent) {
        Log2.debug("AuthorLandscape.Wizard", "handleEvent: $event")
        when (event) {
            is AndroidCalveDorViewModel.ViewEvent.ShowTaskError -> {
                // requireActivity throws if the fragment is detached when the event arrives.
                AlertDialog.Builder(requireActivity())
                    .setTitle(Strings.get("Error"))
                    .setMessage(event.message)
                    .setPositiveButton(Strings.get("Retry")) { di, i ->
                        onRetryClicked(di, i)
                    }
                    .setNegativeButton(Strings.get("Cancel")) { di, i ->
                        onCancelClicked(di, i)
                    }
                    .create()
                    .show()
            }
        }

    }


    private fun onRetryClicked(di: DialogInterface, i: Int) {
        viewModel.retry()
    }

    private fun onCancelClicked(di: DialogInterface, i: Int) {
        viewModel.goBack()
    }

    private fun renderViewState(viewState: AndroidCalveDorViewModel.ViewState) {
        Log2.debug("AuthorLandscape.Wizard", "handleViewState: $viewState")
        // No view before createView or after onDestroyView, so state arriving then is ignored.
        val root = view ?: return
        // The back listener is set again on every render, replacing the previous one.
        root.findViewById<View>(R.id.back)
            .setOnClickListener { view ->
                onBackClicked(view)
            }
        root.findViewById<TextView>(R.id.wait_message).text = viewState.waitMessage
        val photo = root.findViewById<ImageView>(R.id.photo)
        // A URI that cannot be decoded aborts the wizard through finishWizard after the error is
        // reported.
        try {
            photo.setImageURI(viewState.photoUri)
        } catch (e: Exception) {
            CrashReporting.report(e)
            viewModel.finishWizard()
        }
        root.findViewById<TextView>(R.id.disclaimer).text = viewState.disclaimer
        val progress = root.findViewById<ProgressBar>(R.id.progress)
        // Fixed 0–100 range matches the percentage the model computes.
        progress.setIndeterminate(false)
        progress.setMax(100)
        progress.progress = viewState.progress
    }


    private fun onBackClicked(view: View) {
        viewModel.goBack()
    }

    override fun onBackPressed(): Boolean {
        viewModel.goBack()
        // Returning true consumes the press, so the host does not also pop the page.
        return true
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.sky_cutout_page_fragment, container, false)
        // Listeners are added on every view creation and removed again when the view is destroyed.
        viewModel.getErrorEvents().add<AndroidCalveDorViewModel.ViewEvent>(errorListener)
        viewModel.getViewState().add<AndroidCalveDorViewModel.ViewState>(viewStateListener)
        return root
    }

    override fun onPause() {
        // The model is marked paused before the fragment's own pause work runs.
        viewModel.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onDestroyView() {
        val vm = viewModel
        // Cleared first, so the goBack below runs with no onFinish set on the model.
        vm.onFinish = null
        // Leaving the page without a result counts as going back.
        if (!vm.isFinished) {
            vm.goBack()
        }
        vm.getErrorEvents().remove(errorListener)
        vm.getViewState().remove(viewStateListener)
        // Pairs with the attach() made in the model's onViewCreated.
        vm.detach()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.onViewCreated()
    }

}
