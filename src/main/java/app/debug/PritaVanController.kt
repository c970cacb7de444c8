/*
 * Opens, reuses and closes a landscape organizer fragment placed in the main fragment's child
 * container, and passes its results back to the host. openOrganizer builds params with the
 * landscape id for the selected location and hands them to showOrganizer, which either adds a new
 * PritaVanFragment or binds the existing one and pushes the new params into its view model.
 * bindFragment sends the view model's result and dispose-timeout callbacks into handleResult and
 * removePritaVan. A "more" click puts a nested categories fragment inside the organizer, and
 * bindCategoryListeners forwards that fragment's events to the organizer's view model. A result
 * that arrives before the host is ready waits in lastResult for handlePendingResult, and an
 * organizer restored while visible is hidden and flagged in pendingShow for showIfPending.
 */
package app.debug

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import app.util2.ArgsBundle
import app.android.BundleMapper
import app.android.toMap
import app.landscape.category.LandscapeCategoryItemsFragment
import landscape.organizer.CategoryItemsViewModel
import app.core.DebugFlags
import app.core.Log2
import app.pritavan.LandscapeItem
import app.pritavan.PritaVanViewModel
import v4.Logger
import rs.lib.mp.event.EventListenerFactory
import app.startup.Host
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import text.StringUtils
import yo.app.R
import yo.host.ui.landscape.PritaVanFragment
import yo.host.ui.landscape.LandscapeViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.PritaVanResult

/**
 * Keeps no fragment references: each method looks fragments up by container id, so lookups follow
 * the fragment manager's state after a restore.
 */
class PritaVanController(private var mainFragment: MainFragment) {
    /**
     * Set by onRestore when the restored organizer was visible, and cleared by showIfPending and
     * dismissOrganizerFragment.
     */
    var pendingShow = false
    /**
     * Holds a result only while mainFragment.isAppReady is false; it is cleared once the result is
     * delivered.
     */
    var lastResult: PritaVanResult? = null
    private var destroyed = false
    /**
     * Replaced only when openOrganizer gets past its already-open check; the photo handlers pass
     * the current value back in, so it is kept.
     */
    private var openCallback: ((PritaVanResult) -> Unit)? = null
    /**
     * Counts organizer fragments added and not yet detached; showOrganizer adds a fragment only
     * while it is 0.
     */
    private var attachCounter = 0
    /**
     * The category view model whose events are already forwarded, so a second bind to the same
     * instance is skipped.
     */
    private var boundCategoryVm: CategoryItemsViewModel? = null

    /**
     * Held as one lambda instance so that bindFragment's has() check can find it; checkNotNull
     * throws if the click sends no args.
     */
    private val moreClickHandler: (ArgsBundle?) -> Unit = { args ->
        handleMoreClick(checkNotNull(args))
    }

    /**
     * Kept in fields so that unbindListeners can remove these same instances.
     */
    private val beforeOpenHandler = { _: Any? ->
        Log2.log("PritaVanController.onBeforeActivityOpen()")
        mainFragment.onBeforeNativeWindowOpen2()
    }

    private val afterCloseHandler = { _: Any? ->
        Log2.log("PritaVanController.onAfterActivityClosed()")
        mainFragment.onAfterNativeActivityClosed2()
    }

    val hostFragment: MainFragment
        get() = mainFragment

    private fun showOrganizer(params: Bundle) {
        log("showPritaVan")

        Host.analytics.logScreen(requireHostActivity(), "Landscape Organizer")

        val fm = mainFragment.childFragmentManager
        var instance = fm.findFragmentById(R.id.landscape_organizer_container)
        // An existing organizer's view model decides from the new params whether a reload is
        // needed; with no fragment, shouldReload is false.
        val shouldReload = instance?.let {
            val bundle = params.toMap()
            val args = ArgsBundle(bundle)
            val options = PritaVanViewModel.createParams(args)
            val vm = ViewModelProvider(it, LandscapeViewModelFactory.create()).get(PritaVanViewModel::class.java)
            vm.isReloadRequired(options)
        } ?: false
        // removePritaVan commits at once, so the container is empty and the add branch below runs.
        if (shouldReload) {
            // Reload the organizer fragment so it picks up new params
            removePritaVan()
            instance = null
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainFragment.requireActivity().window.isNavigationBarContrastEnforced = true
        }

        if (instance == null) {
            // With the counter at 1, for example while an add transaction is still pending and the
            // lookup finds nothing, no second fragment is added.
            if (attachCounter >= 1) return
            attachCounter++

            val fragment = PritaVanFragment()
            // Personalized ads are never requested for the organizer
            YoModel.ad.consentController
            params.putBoolean("enable_personalized_ads", false)
            fragment.arguments = params
            // The view model is taken from the fragment only once it is attached, so binding waits
            // for this event.
            fragment.onAttached.addListener(
                EventListenerFactory.create { _: Fragment ->
                    bindFragment(fragment)
                }
            )
            // One add followed by one detach brings the counter back to 0. Any other value throws
            // in debug builds, and a count above 0 is reported as a non-fatal exception.
            fragment.onDetached.add { _: Fragment ->
                attachCounter -= 1
                check(!(attachCounter != 0 && DebugFlags.isDebug))
                if (attachCounter > 0) {
                    CrashReporting.setIntKey("fragmentCounter", attachCounter)
                    CrashReporting.recordException(IllegalStateException("More than one fragment attached to the model"))
                }
            }
            fragment.onShowcaseShown.add(beforeOpenHandler)
            fragment.onActivityResultSignal.add(afterCloseHandler)

            // This commit is asynchronous; the photo handlers call executePendingTransactions so
            // the new fragment can be found right away.
            fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.landscape_organizer_container, fragment)
                .commit()

        } else {
            // A reused fragment gets its callbacks bound again, then receives the new params and
            // is shown.
            bindFragment(instance)
            refreshOrganizer(params)
        }
    }

    /**
     * Sends params to the organizer's view model, binds the category events again if that fragment
     * exists, and shows the organizer; with no organizer it does nothing.
     */
    private fun refreshOrganizer(params: Bundle) {
        val fragment = findOrganizerFragment() ?: return

        val vm = ViewModelProvider(fragment, LandscapeViewModelFactory.create()).get(PritaVanViewModel::class.java)
        vm.updateOrganizerParams(PritaVanViewModel.createParams(ArgsBundle(params.toMap())))
        if (findCategoriesFragment() != null) {
            bindCategoryListeners()
        }
        mainFragment.childFragmentManager.beginTransaction().show(fragment).commit()
    }

    private fun bindCategoryListeners() {
        val categoriesFragment = findCategoriesFragment() ?: return
        val categoryVm = ViewModelProvider(categoriesFragment).get(CategoryItemsViewModel::class.java)
        // Compared by identity: the same instance is already forwarding its events, and adding the
        // listeners again would deliver each event twice.
        if (categoryVm === boundCategoryVm) return
        val organizer = findOrganizerFragment() ?: error("Required value was null.")
        val organizerVm = ViewModelProvider(organizer, LandscapeViewModelFactory.create()).get(PritaVanViewModel::class.java)
        boundCategoryVm = categoryVm
        categoryVm.itemsLoadedEvents.add { itemIds: List<LandscapeItem>? -> organizerVm.onLandscapesDeletedFromCategory(itemIds) }
        categoryVm.itemSelectEvents.add { item: LandscapeItem -> organizerVm.onLandscapeEditedFromCategory(item) }
        // Deselect events go through selectItem, which looks up the organizer again when each
        // event fires.
        categoryVm.itemDeselectedEvents.subscribe(EventListenerFactory.create { item: LandscapeItem -> selectItem(item) })
        categoryVm.surpriseIdEvents.add { id: String -> organizerVm.onSurpriseSelected(id) }
        categoryVm.unlockedEvents.add { item: LandscapeItem -> organizerVm.onLandscapeUnlocked(item) }
    }

    /**
     * removeAll drops every onOpenCategory listener, not only moreClickHandler; subscriptions on
     * the category view model are left in place.
     */
    private fun unbindListeners() {
        val organizer = findOrganizerFragment() ?: return
        val vm = ViewModelProvider(organizer, LandscapeViewModelFactory.create()).get(PritaVanViewModel::class.java)
        vm.onOpenCategory.removeAll()
        organizer.onShowcaseShown.remove(beforeOpenHandler)
        organizer.onActivityResultSignal.remove(afterCloseHandler)
    }

    private fun log(message: String) {
        Logger.info(TAG, message)
    }

    private fun requireHostActivity(): Activity {
        return mainFragment.requireActivity()
    }

    private fun findCategoriesFragment(): LandscapeCategoryItemsFragment? {
        val organizer = findOrganizerFragment() ?: return null
        // The categories fragment lives in the organizer's own child manager, so it goes away
        // whenever the organizer does.
        return organizer.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) as LandscapeCategoryItemsFragment?
    }

    private fun findOrganizerFragment(): PritaVanFragment? {
        return mainFragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as PritaVanFragment?
    }

    /**
     * Hides the organizer first, then removes it if needed, then either stores the result or
     * delivers it to the host and the callback.
     */
    private fun handleResult(result: PritaVanResult) {
        dismissOrganizerFragment()
        // A modified or invalidated result drops the fragment so the next open builds a new one;
        // otherwise the hidden fragment stays for reuse.
        if (result.isLandscapeModified || result.isInvalidated) {
            removePritaVan()
        }
        // When the host is not ready, the method returns before onAfterNativePopupClosed2 and the
        // callback run; handlePendingResult later replays the stored result through this same
        // path.
        if (!mainFragment.isAppReady) {
            lastResult = result
            return
        }
        lastResult = null
        mainFragment.onAfterNativePopupClosed2()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainFragment.requireActivity().window.isNavigationBarContrastEnforced = false
        }
        openCallback?.invoke(result)
    }

    private fun dismissOrganizerFragment() {
        pendingShow = false
        Host.analytics.logScreen(requireHostActivity(), null)
        val fm = mainFragment.childFragmentManager
        val fragment = fm.findFragmentById(R.id.landscape_organizer_container)
        // Only a visible fragment is hidden; commitAllowingStateLoss lets this run after the
        // activity state has been saved.
        if (fragment != null && fragment.isVisible) {
            fm.beginTransaction()
                .hide(fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Assigning the callbacks replaces any earlier ones, so binding again after a restore or reuse
     * points them at this controller.
     */
    private fun bindFragment(fragment: Fragment) {
        val organizerVm = ViewModelProvider(fragment, LandscapeViewModelFactory.create()).get(PritaVanViewModel::class.java)
        organizerVm.onResult = { result ->
            handleResult(result)
        }
        organizerVm.onDisposeTimeout = {
            removePritaVan()
        }
        // The has() check keeps repeated binds from adding the handler twice.
        if (!organizerVm.onOpenCategory.has(moreClickHandler)) {
            organizerVm.onOpenCategory.add(moreClickHandler)
        }
    }

    private fun selectItem(item: LandscapeItem) {
        val organizer = findOrganizerFragment() ?: error("Required value was null.")
        val organizerVm = ViewModelProvider(organizer, LandscapeViewModelFactory.create()).get(PritaVanViewModel::class.java)
        organizerVm.onLandscapeSelected(item)
    }

    private fun handleMoreClick(clickArgs: ArgsBundle) {
        // The organizer's menu stays hidden while categories are shown; onBackPressed turns it
        // back on.
        findOrganizerFragment()?.setMenuVisibility(false)
        val categoriesFragment = LandscapeCategoryItemsFragment()
        val args = BundleMapper.toBundleOrThrow(clickArgs.map)
        if (DebugFlags.isLogVerbose) {
            // Logs the byte size of the categoryItem string, which defaults to "[]".
            Log2.log(TAG, "onMoreClick: parcel size=${StringUtils.toBytes(clickArgs.getString("categoryItem", "[]")).size}")
        }
        categoriesFragment.arguments = args
        val organizer = findOrganizerFragment() ?: error("Required value was null.")
        // commitNowAllowingStateLoss lets this run from a click after state is saved, at the cost of
        // losing the change if the activity is then recreated.
        organizer.childFragmentManager.beginTransaction().replace(R.id.landscape_categories_fragment, categoriesFragment).commitNowAllowingStateLoss()
        // The replace has run, so bindCategoryListeners finds the fragment and binds its listeners.
        bindCategoryListeners()
    }

    fun handlePendingResult() {
        lastResult?.let {
            handleResult(it)
        }
    }

    /**
     * Binds the restored organizer fragment again.
     */
    fun onRestore() {
        // A restored organizer that is still visible is hidden and flagged in pendingShow, so that
        // showIfPending refreshes and shows it later.
        findOrganizerFragment()?.let {
            bindFragment(it)
            if (!it.isHidden) {
                if (DebugFlags.isDevBuild) {
                    Toast.makeText(requireHostActivity(), "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                }
                mainFragment.childFragmentManager.beginTransaction().hide(it).commitAllowingStateLoss()
                pendingShow = true
            }
        }
        if (findCategoriesFragment() != null) {
            bindCategoryListeners()
        }
    }

    /** A photo the camera took for a new landscape: the organizer opens it in the photo editor. */
    fun onCameraPhotoTaken(photoUri: String) {
        // Null args keep the current callback. executePendingTransactions makes a newly added
        // fragment findable, and if there is still none, the photo is dropped.
        openOrganizer(null, openCallback)
        mainFragment.childFragmentManager.executePendingTransactions()
        val organizer = findOrganizerFragment() ?: return
        ViewModelProvider(organizer, LandscapeViewModelFactory.create()).get(PritaVanViewModel::class.java)
            .onCameraPhotoTaken(photoUri)
    }

    /** A photo picked in the gallery for a new landscape: the organizer opens it in the photo editor. */
    fun onGalleryPhotoSelected(photoUri: String) {
        // Works the same way as onCameraPhotoTaken.
        openOrganizer(null, openCallback)
        mainFragment.childFragmentManager.executePendingTransactions()
        val organizer = findOrganizerFragment() ?: return
        ViewModelProvider(organizer, LandscapeViewModelFactory.create()).get(PritaVanViewModel::class.java)
            .onGalleryPhotoSelected(photoUri)
    }

    fun openOrganizer(organizerArgs: Bundle?, callback: ((PritaVanResult) -> Unit)?) {
        log("openPritaVan")
        val existingOrganizer = findOrganizerFragment()
        // If the organizer is already showing, only its params are updated: the callback, the
        // analytics event and onBeforeNativeWindowOpen2 are all skipped.
        if (existingOrganizer != null && !existingOrganizer.isHidden) {
            existingOrganizer.setMenuVisibility(true)
            Logger.warning(TAG, "openPritaVan: skipping. Already opened!")
            ViewModelProvider(existingOrganizer, LandscapeViewModelFactory.create())
                .get(PritaVanViewModel::class.java)
                .updateOrganizerParams(PritaVanViewModel.createParams(ArgsBundle((organizerArgs ?: Bundle.EMPTY).toMap())))
            return
        }

        openCallback = callback
        Analytics.logEvent("open_landscape_organizer", null)
        val location = Host.model.locationManager
        val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(location.selectedId)
        val params = Bundle()
        params.putString("selectedLandscapeId", landscapeId)
        if (organizerArgs != null) {
            // putAll runs after putString, so a selectedLandscapeId inside organizerArgs replaces
            // the looked-up one.
            params.putAll(organizerArgs)
        }

        Log2.log("openPritaVan(), before native-window open")
        mainFragment.onBeforeNativeWindowOpen2()
        showOrganizer(params)
    }

    /**
     * Back is handled in layers: first an open categories fragment is closed, then the organizer's
     * own back handling runs, and finally the organizer is closed. The method returns false in
     * that last case, so the caller still acts on the back press.
     */
    fun onBackPressed(): Boolean {
        val organizer = findOrganizerFragment() ?: return false
        // When the organizer is absent or hidden, the back press is not consumed.
        if (!organizer.isVisible) return false

        val categories = findCategoriesFragment()
        if (categories != null) {
            findOrganizerFragment()?.setMenuVisibility(true)
            organizer.childFragmentManager.beginTransaction().remove(categories).commitAllowingStateLoss()
            return true
        } else if (organizer.onBackPressed()) {
            return true
        }
        mainFragment.onAfterNativePopupClosed2()
        dismissOrganizerFragment()
        return false
    }

    fun onDestroyView() {
        log("onDestroyView")
        destroyed = true
        // Clears the organizer's listeners so that callbacks stop reaching a destroyed host.
        unbindListeners()
    }

    fun showIfPending() {
        if (pendingShow) {
            // An empty bundle shows the organizer again with its current params sent back to the
            // view model.
            refreshOrganizer(Bundle())
            pendingShow = false
        }
    }

    /**
     * Removes the organizer fragment and its listeners; it returns early when there is none.
     */
    fun removePritaVan() {
        Logger.warning(TAG, "removePritaVan")
        findOrganizerFragment() ?: return
        unbindListeners()
        // commitNow finishes the removal before returning, which showOrganizer depends on before
        // it adds a new fragment.
        mainFragment.childFragmentManager.beginTransaction()
            .remove(findOrganizerFragment() ?: error("Required value was null."))
            .commitNow()
    }

    companion object {
        const val TAG = "PritaVanController"
    }
}
