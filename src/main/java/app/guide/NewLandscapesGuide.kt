/*
 * Introduces newly added landscapes, either by opening a LandscapeDiscoveryGuide at once or by
 * first showing a welcome AlertDialog, depending on openWelcomeDialog set before launch. Once the
 * dialog is shown, onShowDialog takes NewLandscapesViewModel from the fragment in
 * R.id.fragment_container and subscribes to two of its streams. itemsLive enables the Try button,
 * or dismisses the dialog when the list is empty. updatesQueue reports a picked landscape, which
 * closes the dialog and opens selection scrolled to it. Dismissal removes both listeners, removes
 * that fragment and finishes the guide; the model, dialog and button fields are shared by these
 * callbacks and stay null until the dialog is built and shown.
 */
package app.guide

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.fragment.app.Fragment
import app.guide2.LandscapeDiscoveryGuide
import app.guide2.TimerGuide
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.task.Task2
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeItem
import app.startup.Host
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import app.image.Checks
import lists.ListSearch
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.location.LocationManager

class NewLandscapesGuide(
    host: MainGuideController
) : TimerGuide(host) {

    /**
     * Assigned only in onShowDialog; the listeners and selectFirstAndOpen fetch it with
     * checkNotNull, so they throw if they run before the dialog has shown.
     */
    private var model: NewLandscapesViewModel? = null
    /**
     * Set just before show() and cleared by onDismissDialog on a normal close; doFinish cancels it
     * if it is still set.
     */
    private var dialog: Dialog? = null
    /**
     * Try button, created disabled and enabled once the view model's items are known.
     */
    private var button: Button? = null
    /**
     * Read once in onLaunch to choose between the welcome dialog and going straight to landscape
     * selection.
     */
    private var openWelcomeDialog = false
    /**
     * While false, onNewItems asserts that the delivered list is not empty.
     */
    private var newItemsChecked = false

    /** Item to auto-open */
    private var selectedItemId: String? = null

    /**
     * True if selecting a new landscape after welcome dialog
     */
    private var hasNewLandscape = false


    /**
     * An empty item list dismisses the dialog, which leads to onDismissDialog; any other list
     * shows and enables Try. Both dialog and button must already be set.
     */
    private val onNewItems = object : ObjectEventListener<List<*>> {
        override fun onEvent(value: List<*>?) {
            val items = checkNotNull(value)
            if (!isNewItemsChecked()) {
                Checks.assertFalse(items.isEmpty(), "No new items found")
            }
            if (items.isEmpty()) {
                checkNotNull(dialog).dismiss()
                return
            }
            checkNotNull(button).apply {
                visibility = View.VISIBLE
                isEnabled = true
            }
        }
    }

    /**
     * Handles a landscape picked inside the dialog: it closes the dialog and keeps the landscape
     * id as the scroll target. It then finds that landscape's category among itemsLive to set
     * hasNewLandscape before opening selection.
     */
    private val landscapeUpdateListener = object : ObjectEventListener<LandscapeItem> {
        override fun onEvent(o: LandscapeItem?) {
            val landscapeItem = checkNotNull(o)
            val model = checkNotNull(model)
            // Dismissing also brings onDismissDialog, which detaches both listeners and finishes
            // this guide unless it was cancelled.
            checkNotNull(dialog).dismiss()
            selectedItemId = landscapeItem.landscapeId
            val category = landscapeItem.category
            val items = model.itemsLive.value
            // A null result, meaning no category entry has an id equal to the landscape's
            // category, throws here.
            val item = checkNotNull(ListSearch.find(items, object : ListSearch.Condition() {
                override fun test(): Boolean {
                    return (checkNotNull(value) as CategoryViewItem).id == category
                }
            }) as CategoryViewItem?)
            // Only a category whose id is "newww" counts as new; this value becomes scrollToMiddle
            // on the discovery guide.
            hasNewLandscape = item.id == "newww"
            openLandscapeSelection()
        }
    }

    fun isNewItemsChecked(): Boolean {
        return newItemsChecked
    }

    fun setOpenWelcomeDialog(value: Boolean) {
        openWelcomeDialog = value
    }

    fun setNewItemsChecked(value: Boolean) {
        newItemsChecked = value
    }
    /**
     * Used by Try and by a user cancel: it targets the model's first landscape id and always asks
     * the discovery guide to scroll to the middle.
     */
    private fun selectFirstAndOpen() {
        val viewModel = checkNotNull(model)
        selectedItemId = viewModel.findFirstLandscapeId()
        hasNewLandscape = true
        openLandscapeSelection()
    }

    /**
     * Try stays disabled until items are known. All dialog listeners are attached before show(),
     * and the view model is only looked up later in onShowDialog.
     */
    private fun showWelcomeDialog() {
        Log2.logInfo("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()")
        Analytics.instance.logEvent("new_landscapes_open_intern_notif", null)
        val title = Strings.get("New landscapes added")
        val hostFragment = (host as MainGuideController).mainFragment
        val activity = hostFragment.requireActivity()
        val view = LayoutInflater.from(activity).inflate(R.layout.new_landscapes_dialog_layout,
            null)

        val builder = AlertDialog.Builder(hostFragment.requireActivity())
        builder.setView(view).setTitle(title).setCancelable(true)

        val alertDialog = builder.create()
        button = view.findViewById(R.id.button)
        button!!.apply {
            isEnabled = false
            text = Strings.get("Try")

            setOnClickListener {
                onTryClicked(alertDialog, it)
            }
        }

        // Captured here so the dismiss handler can later remove the list fragment through the same
        // manager.
        val fragmentManager = hostFragment.fragmentManager
        if (fragmentManager == null) {
            // Release builds throw here. Other builds record the exception and finish the guide
            // without showing the dialog.
            if (DebugFlags.releaseBuild) {
                throw IllegalStateException("FragmentManager null in NewLandscapesGuide")
            }
            CrashReporting.instance.recordException(IllegalStateException("FragmentManager null in NewLandscapesGuide"))
            finish()
            return
        }

        alertDialog.setOnDismissListener {
            onDismissDialog(fragmentManager, it)
        }

        alertDialog.setOnCancelListener {
            onCancelDialog(it)
        }

        alertDialog.setOnShowListener {
            onShowDialog(hostFragment, alertDialog, it)
        }

        // Must be stored before show(), because onNewItems, landscapeUpdateListener and doFinish
        // all reach the dialog through this field.
        dialog = alertDialog
        alertDialog.show()
    }

    /**
     * Selection is started before dismissing; the dismissal then finishes this guide through
     * onDismissDialog.
     */
    private fun onTryClicked(dialog: Dialog, view: View) {
        selectFirstAndOpen()
        dialog.dismiss()
    }

    private fun onDismissDialog(
        fragmentManager: FragmentManager,
        it: DialogInterface?
    ) {
        Log2.logToOutputs("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=${isCancelled}")
        val viewModel = model
        // Listeners are removed even on the cancelled path, so the model never calls back into a
        // finished guide.
        viewModel?.updatesQueue?.removeListener(landscapeUpdateListener)
        viewModel?.itemsLive?.removeListener(onNewItems)
        // When the guide was cancelled, doFinish has already run, so the remaining cleanup and
        // finish() are skipped.
        if (isCancelled) return
        // This is the fragment onShowDialog took the view model from.
        val fragment = fragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit()
        }
        // Cleared before finish() so that doFinish does not cancel an already dismissed dialog a
        // second time.
        dialog = null
        finish()
    }

    /**
     * A cancel from the user, such as a back press on this cancelable dialog, opens selection with
     * the first landscape. A cancel issued by doFinish on a cancelled guide does nothing here.
     */
    private fun onCancelDialog(it: DialogInterface?) {
        if (isCancelled) return
        selectFirstAndOpen()
    }

    /**
     * If the activity is null or destroyed, it records an exception and returns without
     * subscribing, so model stays null. Otherwise an already known item list enables Try, and an
     * empty one closes the dialog unless verbose logging is on.
     */
    private fun onShowDialog(
        hostFragment: Fragment,
        dialog: Dialog,
        it: DialogInterface?
    ) {
        Log2.logInfo("NewLandscapesGuide, dialog.onShow()")
        if (hostFragment.activity?.isDestroyed ?: true) {
            CrashReporting.instance.recordException(
                IllegalStateException("dialog.onShow() called after parent Activity destroyed")
            )
            return
        }
        val fragmentManager = hostFragment.requireFragmentManager()
        var fragment = checkNotNull(fragmentManager.findFragmentById(R.id.fragment_container))
        val viewModel = ViewModelProvider(fragment).get(NewLandscapesViewModel::class.java)
        viewModel.updatesQueue.addListener(landscapeUpdateListener)
        viewModel.itemsLive.addListener(onNewItems)
        val items = viewModel.itemsLive.value
        if (items != null) {
            checkNotNull(button).isEnabled = true
            if (items.isEmpty() && !DebugFlags.verboseLogging) {
                dialog.dismiss()
            }
        }
        model = viewModel

    }

    /**
     * Switches the location to "#home" when another one is selected. The switch is posted to the
     * main window's thread and skipped if this guide is finalized by the time it runs. It then
     * starts the discovery guide with the chosen scroll target; any change event from that guide
     * marks every landscape of fixedHomeId as notified.
     */
    private fun openLandscapeSelection() {
        val mainWindow = (host as MainGuideController).mainFragment.mainWindow
        val locationManager: LocationManager = Host.model.locationManager
        if (locationManager.selectedId != "#home") {
            mainWindow.threadController.postAction(object : app.core.Action {
                override fun run() {
                    if (isFinalized) {
                        return
                    }
                    mainWindow.atomicSelectLocation("#home", true)
                }
            })
        }

        val guideController = host as MainGuideController
        val discoveryGuide = LandscapeDiscoveryGuide(guideController)
        discoveryGuide.title = Strings.get("New landscapes added")
        discoveryGuide.scrollToLandscape = selectedItemId
        discoveryGuide.scrollToMiddle = hasNewLandscape
        discoveryGuide.chgEvent.listen({
            LocationLandscapeUtil.markAllLandscapesNotified(locationManager.fixedHomeId)
        })
        discoveryGuide.launchOnStart = true
        discoveryGuide.start2()
    }

    override fun onLaunch() {
        Log2.logInfo("NewLandscapesGuide.launch(), this.instant=${launchOnStart}")
        val s = """
                log...
                ${log}
                """
        Log2.logInfo(s.trimIndent())
        // openWelcomeDialog must be set before launch; false skips the dialog and its view model
        // entirely.
        if (!openWelcomeDialog) {
            openLandscapeSelection()
        } else {
            showWelcomeDialog()
        }
    }

    /**
     * The show listener is cleared first so onShowDialog cannot subscribe on a finishing guide.
     * cancel() also dismisses, so the cancel and dismiss handlers run and return early when
     * isCancelled. The model is then told whether the guide was cancelled.
     */
    override fun doFinish() {
        super.doFinish()
        Log2.logInfo("NewLandscapesGuide.doFinish(), myDialog=${dialog}")
        val d = dialog
        if (d != null) {
            d.setOnShowListener(null)
            d.cancel()
        }
        model?.onGuideFinish(isCancelled)

    }

    override fun doStart() {
        super.doStart()
        Log2.logInfo("NewLandscapesGuide.doStart()")
    }


}
