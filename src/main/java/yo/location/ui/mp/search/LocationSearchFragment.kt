/*
 * Hosts a location search view and connects it to a LocationSearchController. View events such as
 * typing, clicks, swipes and drags go to the controller, and the controller's signals for items,
 * list state, messages, resets, permission requests and navigation come back to update the view.
 * The arguments set by newInstance or newPickerInstance choose the mode and the layout. onCreate
 * gives the controller its permission checker and flags; onViewCreated then binds the view, binds
 * the controller, restores saved state and starts the controller. Keyboard visibility is copied
 * into UiOptions when the controller closes and read back the next time the view is created, and
 * deletions show a snackbar that offers undo.
 */
package yo.location.ui.mp.search

import navigation.ActionEvent
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.ItemTouchHelper
import app.ui.AnimationHelper
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import yo.app.R as CommonR
import app.location3.LocationEditState
import app.flags.AppBuildInfo
import app.activity.BaseCardFragment
import app.debug.LocationPermissionResultCallback
import id.PermissionUiController
import permissions.PermissionUtils
import uistate.PermissionRequest
import viewmodel.PermissionDialogState
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.app.R
import app.core.Log2
import id.ActivityPermissionChecker
import app.search.PressEvent
import app.search.SwipeCallback
import results.ResultsHolder
import rs.lib.mp.event.EventDispatcher2
import app.storage.LandscapeStorage2
import app.telemetry.CrashReporting
import i18n.Strings
import app.android.BundleExtensions
import app.android.BundleMapper
import app.android.ContextExtensions
import app.android.DeviceUtils
import app.android.DimenUtils
import app.android.IntentFactory
import v4.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.UiOptions
import yo.location.ui.mp.search.view.LocationSearchView

class LocationSearchFragment : BaseCardFragment() {
    /**
     * The undo snackbar that is currently showing, if any; a new deletion and onStop each dismiss
     * it, so at most one is kept.
     */
    private var snackbar: Snackbar? = null
    /**
     * The last orientation seen. It stays 0 until onConfigurationChanged or the touch listener
     * sets it, so the first configuration change always counts as a change.
     */
    private var orientation: Int = 0
    /**
     * A reused buffer: the touch listener fills it with getGlobalVisibleRect, and isEdgeTouch then
     * reads its bottom edge.
     */
    private val visibleRect = Rect()
    private val resultsHolder = ResultsHolder()
    /**
     * Created in init, so the controller already exists when onCreate sets its permission checker
     * and flags.
     */
    var viewModel: LocationSearchController
        private set
    private var itemTouchHelper: ItemTouchHelper? = null
    private var swipeCallback: SwipeCallback? = null
    /**
     * Dispatched when a phone turns to portrait; onDestroyView removes all of its listeners.
     */
    val searchEvent = EventDispatcher2()
    private lateinit var rootView: View
    /**
     * Mirrors the search view's keyboard state and is saved to UiOptions when the controller
     * closes.
     */
    private var keyboardVisible = false
    private val permissionRequester = PermissionUiController(this)

    init {
        setLogTag("LocationSearchFragment")
        val c = LocationSearchController()
        c.isPermissionCheckEnabled = true
        // Opening settings is enabled only on API level 30 and above.
        c.canOpenSettings = Build.VERSION.SDK_INT >= 30
        viewModel = c
    }


    /**
     * Must run after bindSearchView and after createView, because every listener here reaches
     * searchView through rootView.
     */
    private fun bindViewModel() {
        val viewModel = viewModel

        // Saves the keyboard state on close, so onViewCreated can reopen the keyboard the next
        // time the view is created.
        viewModel.closeFlag.addListener {
            UiOptions.Hud.locationSearchController.isKeyboardVisible = keyboardVisible
        }
        viewModel.items.addListener {
            searchView.showItems(it)
        }
        viewModel.itemInserted.addListener {
            searchView.notifySuggestionsInserted(it as Int)
        }
        viewModel.itemChanged.addListener {
            setViewMode(it as Int)
        }
        viewModel.itemRemoved.addListener {
            searchView.removeItem(it as Int)
        }
        // The payload is a two-element array holding the from and to positions.
        viewModel.itemMoved.addListener {
            val from = (it as Array<Int>)[0]
            val to = it[1]
            searchView.swapItems(from, to)
        }
        viewModel.listState.addListener {
            searchView.setState(it)
        }
        viewModel.currentLocation.actionEvent.addListener {
            searchView.updateGeoLocationButton(it as CurrentLocationController)
        }
        viewModel.title.addListener {
            searchView.editorHint = it
        }
        viewModel.nothingFoundMessage.addListener {
            searchView.showNoResults(it as String?)
        }
        viewModel.errorMessage.addListener {
            searchView.showError(it as String?)
        }
        viewModel.messageSignal.addListener {
            searchView.showHint(it as String?)
        }
        viewModel.clearSearchSignal.addListener {
            searchView.resetSearch()
        }
        // A full reset raises the keyboard, while a partial reset only hides it.
        viewModel.fullResetSignal.addListener {
            searchView.showKeyboardRequest()
        }
        viewModel.partialResetSignal.addListener {
            searchView.hideKeyboard(true)
        }
        viewModel.actionEvents.addListener {
            handleLocationEvent(it as ActionEvent)
        }
        viewModel.openSettingsSignal.addListener {
            requestLocationPermission()
        }
        viewModel.permissionRequest.addListener {
            requestLocationPermission(it as PermissionRequest)
        }
        viewModel.searchTextSignal.addListener {
            searchView.setText(it as String)
        }
        // A function property rather than a signal: the controller calls it to have the fragment
        // show the deletion UI.
        viewModel.onItemRemoved = this::showDeleteSnackbar
    }

    /**
     * A value of 0, whether from a missing argument or a missing bundle, makes createView fall
     * back to the default layout.
     */
    private val customLayout: Int
        get() = arguments?.getInt(CUSTOM_LAYOUT_KEY, 0) ?: 0

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    /**
     * Looked up on every access; this throws if createView has not yet initialised rootView.
     */
    private val searchView: LocationSearchView
        get() {
            return rootView.findViewById(R.id.location_search_view)
        }

    private val animatedView: View
        get() {
            return rootView.findViewById(R.id.search_panel)
        }

    private val isInitialHomeSearch: Boolean
        get() {
            return arguments?.getBoolean(INITIAL_HOME_SEARCH) ?: false
        }

    /**
     * Handles openSettingsSignal by showing a ReloadAction dialog, with no request code involved.
     */
    private fun requestLocationPermission() {
        val activity = requireActivity()
        val permission = ReloadAction(this, activity)
        permission.showDialog()
    }

    private fun requestLocationPermission(request: PermissionRequest) {
        // The search's callbacks read isGranted(), which the result callback sets before it hands
        // the result on.
        val state = PermissionDialogState(PermissionUtils.locationPermissions(), checkNotNull(request.callback))
        permissionRequester.requestPermissionsWithCallback(request.requestCode, state.permissions, LocationPermissionResultCallback(state))
    }

    private fun handleLocationEvent(event: ActionEvent) {
        // Id 9 opens the properties screen and id 11 opens the system location settings; every
        // other id is ignored.
        when (event.id) {
            9 -> {
                // The properties screen returns what changed; onActivityResult reads it back.
                val intent = Intent(requireContext(), LocationPropertiesActivity::class.java)
                // 9 is also the request code that onActivityResult matches. A null args value
                // throws here.
                startActivityForResult(intent.putExtras(checkNotNull(event.args)), 9)
            }
            11 -> {
                DeviceUtils.openLocationSettings(requireActivity())
            }
            else -> {}
        }
    }

    private val isPersonalAdsEnabled: Boolean
        get() {
            return arguments?.getBoolean(PERSONAL_ADS_ENABLED) ?: false
        }

    private val isPickerMode: Boolean
        get() {
            return arguments?.getBoolean(IS_PICKER_MODE) ?: false
        }

    private fun setViewMode(v: Int) {
        searchView.updateItem(v)
    }

    private fun onOrientationChanged(newOrientation: Int) {
        // Only a switch to portrait reopens the search. This method is reached only from
        // onConfigurationChanged on non-tablet devices.
        if (newOrientation != Configuration.ORIENTATION_PORTRAIT) return

        Log2.info(getLogTag(), "onOrientationChangedTo: $newOrientation reopening search")
        searchEvent.dispatch()
    }

    /**
     * Dismisses any earlier snackbar, removes the row from the view, hides the keyboard and then
     * offers undo in a new snackbar.
     */
    private fun showDeleteSnackbar(position: Int, item: SearchItem) {
        val hadPrevious = snackbar != null
        snackbar?.dismiss()
        snackbar = null

        Logger.debug(getLogTag(), "showSnackbar: ${item.title}, previous visible $hadPrevious")

        searchView.removeItem(position)
        // Hiding the keyboard can fire the keyboardVisible listener with false, so the earlier
        // value is put back and the state saved on close still matches what the user had.
        val hadKeyboard = searchView.keyboardVisible.value
        searchView.hideKeyboard(true)
        keyboardVisible = hadKeyboard

        val callback: Snackbar.Callback = object : Snackbar.Callback() {

            // Makes sure the dismissal handling runs at most once for this snackbar.
            private var handled = false

            override fun onShown(snackbar: Snackbar?) {
                Logger.debug(getLogTag(), "showSnackbar: shown ${item.title}")

                // Takes the shown instance into the fragment field.
                this@LocationSearchFragment.snackbar = snackbar
            }

            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // DISMISS_EVENT_ACTION means the Undo action was pressed.
                val cancelled = event == DISMISS_EVENT_ACTION
                Logger.debug(getLogTag(), "showSnackbar: dismiss for ${item.title}, cancelled $cancelled, event=$event")


                // This resolves to the fragment's snackbar field, because the callback has no
                // property of that name.
                snackbar = null


                if (cancelled) return
                if (handled) return
                handled = true


            }
        }

        // The snackbar is anchored to the search view and uses the short duration.
        val snackbar = Snackbar.make(searchView, Strings.get("Delete"), BaseTransientBottomBar.LENGTH_SHORT)

        snackbar.setAction(Strings.get("Undo")) {
            onUndoClicked(position, item, it)
        }
        snackbar.addCallback(callback)

        snackbar.show()

        // Stored at once rather than waiting for onShown, so that a quick second deletion or
        // onStop can dismiss it.
        this.snackbar = snackbar
    }

    private fun onUndoClicked(position: Int, item: SearchItem, v: View) {
        // The controller gets back the original position and item so it can put the row back where
        // it was.
        viewModel.onUndoDeletionClick(position, item)
    }

    private fun applyWindowInsets(view: View, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Combining the types gives, for each side, the larger of the two insets. For example, a
        // 48px navigation bar under an 800px keyboard gives a bottom padding of 800.
        val i = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        view.setPadding(view.paddingLeft, i.top, view.paddingRight, i.bottom)
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }

    private fun bindSearchView() {
        val v = searchView
        v.setPersonalizedAdsEnabled(isPersonalAdsEnabled)
        // Binds the controller only once, even if this runs again on a view that is already bound.
        if (!searchView.isBound()) {
            searchView.bind(viewModel)
        }
        v.keyboardVisible.addListener {
            keyboardVisible = it
        }
        v.backClicks.addListener {
            viewModel.onBackPressed()
        }
        v.queryChanged.addListener {
            viewModel.onSearchTextChanged(it as String)
        }
        v.clearClicks.addListener {
            viewModel.onCancelSearch()
        }
        // Clicks on the voice button are routed to onInfoClick.
        v.voiceClicks.addListener {
            viewModel.onInfoClick()
        }
        val isSpeechRecognizerAvailable = IntentFactory.isSpeechRecognizerAvailable(requireContext())
        v.searchViewItemCallback.clickEvent.addListener {
            viewModel.onLocationSelected(it as SearchItem)
        }
        v.searchViewItemCallback.pressEvent.addListener {
            // The one-shot handler is registered before onMenuButtonClick runs, so a menu reply
            // sent during that call is still caught.
            val menuItemsHandler = ItemsLoadedHandler(this, it as PressEvent)
            viewModel.menuSignal.once(menuItemsHandler)
            viewModel.onMenuButtonClick((it.item as SearchItem))
        }
        v.searchViewItemCallback.moreEvent.addListener {
            viewModel.onActionButtonClick(it as SearchItem)
        }
        v.searchViewItemCallback.iconEvent.addListener {
            viewModel.onUseCurrentLocationClick(it as SearchItem)
        }
        v.searchViewItemCallback.linkEvent.addListener {
            viewModel.onChangeHomeClick(it as SearchItem)
        }
        v.retryClicks.addListener {
            viewModel.onRetryClick()
        }
        searchView.setVoiceEnabled(isSpeechRecognizerAvailable)

        val swipeCallback = SwipeCallback()
        this.swipeCallback = swipeCallback

        val touchHelper = ItemTouchHelper(swipeCallback)
        this.itemTouchHelper = touchHelper

        // Adapter positions are turned into indexes in the recents list with getRecentIndex before
        // the move is reported.
        swipeCallback.moveListener = { from, to ->
            val fromIndex = viewModel.getRecentIndex(from)
            val toIndex = viewModel.getRecentIndex(to)
            viewModel.onRecentMoved(fromIndex, toIndex)
        }

        // A swiped position past the end of the controller's list is logged: with 5 items,
        // position 5 is out of range. In that case the code records crash keys for the list state,
        // the view's item count and the list count, and still passes the swipe on.
        swipeCallback.swipeListener = {
            val items = viewModel.items.value

            Logger.debug(getLogTag(), "onItemSwipe: list items=${viewModel.items.value}")

            if (it > items.size - 1) {
                CrashReporting.setIntKey("searchState", viewModel.listState.value.ordinal)
                CrashReporting.setIntKey("searchViewItemsCount", searchView.itemCount)
                CrashReporting.setIntKey("listItemCount", viewModel.items.value.size)
            }
            viewModel.onLocationItemSwiped(it)
        }
        searchView.attachItemTouchHelper(touchHelper)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only phones react to this; tablets keep the width set in onViewCreated.
        val isTabletSize = resources.getBoolean(CommonR.bool.is_tablet)
        val newOrientation = resources.configuration.orientation

        if (!isTabletSize && orientation != newOrientation) {
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                val layoutParams = searchView.layoutParams
                // On phones in landscape the panel is narrowed to 420dp, the same width
                // onViewCreated uses.
                layoutParams.width = DimenUtils.dpToPx(context, 420)
                searchView.layoutParams = layoutParams
            }
            onOrientationChanged(newOrientation)
        }
        // Updated on every change, tablets included, so the next comparison uses the current
        // orientation.
        this.orientation = newOrientation
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = requireActivity()
        val permissionPolicy = LandscapeStorage2.policy
        // The permission checker and mode flags are set here because onViewCreated starts the
        // controller and needs them.
        viewModel.permissions = ActivityPermissionChecker(activity, permissionPolicy)
        Logger.debug(getLogTag(), "onCreate: isInitialHomeSearch=$isInitialHomeSearch")
        viewModel.isInitialHomeSearch = this.isInitialHomeSearch
        viewModel.isSimpleMode = this.isPickerMode
    }

    override fun onDestroyView() {
        Logger.debug(getLogTag(), "onDestroyView")

        // The controller is told first that the view is gone, then disposed, and only then are the
        // view and its listeners torn down.
        viewModel.onViewDestroyed()
        viewModel.dispose()
        resultsHolder.dispose()

        rootView.setOnTouchListener(null)
        searchView.dispose()
        searchEvent.removeAll()

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        viewModel.refreshHomeIfNeeded()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The controller writes its state into a plain map, which BundleMapper copies into the
        // bundle; onViewCreated reads it back with BundleExtensions.toMap.
        val map = mutableMapOf<String, Any?>()
        viewModel.onSaveInstanceState(map)
        BundleMapper.fillBundle(map, outState)
    }

    override fun onStop() {
        // Dismissing here means the snackbar does not outlive the visible fragment.
        snackbar?.dismiss()
        snackbar = null
        resultsHolder.stop()

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.debug(getLogTag(), "onViewCreated")

        // Insets are applied as padding only when ContextExtensions.supportsFeature returns true.
        if (ContextExtensions.supportsFeature(requireContext())) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, i ->
                applyWindowInsets(view, v, i)
            }
        }

        val isTabletSize = resources.getBoolean(CommonR.bool.is_tablet)
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        // Tablets, and phones in landscape, use a fixed panel width of 420dp.
        if (isTabletSize || isLandscape) {
            val layoutParams = searchView.layoutParams
            layoutParams.width = DimenUtils.dpToPx(context, 420)
            searchView.layoutParams = layoutParams
        }
        rootView.setOnTouchListener(touchListener)
        bindSearchView()
        bindViewModel()

        // The keyboard state saved on the last close decides whether the controller starts with a
        // full reset.
        keyboardVisible = UiOptions.Hud.locationSearchController.isKeyboardVisible
        viewModel.isFullReset = keyboardVisible

        // State is restored after both bindings are in place, so any signals the restore fires
        // reach the view.
        if (savedInstanceState != null) {
            viewModel.onRestoreInstanceState(BundleExtensions.toMap(savedInstanceState))
        }

        viewModel.onViewCreated()

        searchView.requestEditorFocus(true)
        if (keyboardVisible) {
            searchView.showKeyboardRequest()
        }

        // This runs after onViewCreated so that it replaces the list state the controller set.
        if (this.isInitialHomeSearch && !locationManager.isGeoLocationEnabled) {
            searchView.setState(LocationSearchController.ListState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION)
        }

        rootView.visibility = View.VISIBLE
        // The panel slides in over 300 ms.
        val animationHelper = AnimationHelper(animatedView)
        animationHelper.setSlideDuration(300L)
        animationHelper.expand()
    }

    /**
     * Closes the search on an ACTION_DOWN outside the panel's edges, or on any tap or a landscape
     * tap when the build flags allow it. It returns true only when it closes the search.
     */
    private val touchListener: View.OnTouchListener = object : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Returns false when the search view is not on screen, because visibleRect would then
            // hold no usable bounds.
            if (!searchView.getGlobalVisibleRect(visibleRect) || event.action != MotionEvent.ACTION_DOWN) {
                return false
            }

            this@LocationSearchFragment.orientation = resources.configuration.orientation
            val isLandscape = this@LocationSearchFragment.orientation == Configuration.ORIENTATION_LANDSCAPE

            val canDismiss = isEdgeTouch(event) ||
                    (AppBuildInfo.Flags.dismissOnLandscapeTap() && isLandscape) ||
                    AppBuildInfo.Flags.dismissOnAnyTap()

            if (canDismiss) {
                viewModel.close()
                return true
            }
            return false
        }

        private fun isEdgeTouch(event: MotionEvent): Boolean {
            // Below Android Q, any touch below the panel's bottom edge counts as a dismissing
            // touch.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && event.rawY > visibleRect.bottom) {
                return true
            }

            // The trigger strip is 48dp wide. At 3x density that is 144px, so on a 1080px-wide
            // screen a touch below the panel counts when rawX is under 144 or over 936.
            val triggerWidth = DimenUtils.dpToPx(activity, 48)
            val activity = checkNotNull(activity)
            val screenSize = DeviceUtils.getRealScreenSize(activity)
            val isEdgeTouch = event.rawX < triggerWidth || event.rawX > screenSize.x - triggerWidth
            return event.rawY > visibleRect.bottom && isEdgeTouch
        }
    }

    override fun onBackPressed(): Boolean {
        return viewModel.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val extras = data?.extras
        // Only request code 9 with RESULT_OK and a non-null extras bundle is forwarded to the
        // controller.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK && extras != null) {
            viewModel.onLocationPropertiesFinish(getArgumentsFromBundle(extras))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for request codes that permissionRequester registered go to its callback; all
        // other results go to the superclass.
        if (permissionRequester.hasCallback(requestCode)) {
            permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.debug(getLogTag(), "doCreateView")
        // Any positive customLayout replaces the default layout.
        rootView = inflater.inflate(if (customLayout > 0) customLayout else R.layout.location_search_fragment, container, false)
        return rootView
    }

    companion object {
        /**
         * getArgumentsFromBundle reads these three keys from the properties screen's result.
         */
        private const val EXTRA_LOCATION_ID = "extra_location_id"
        private const val EXTRA_LOCATION_RENAMED = "extra_location_renamed"
        private const val EXTRA_LOCATION_CHANGED = "exta_location_changed"

        /**
         * newInstance and newPickerInstance write these argument keys, and the getters above read
         * them back.
         */
        private val INITIAL_HOME_SEARCH = "initial_home_search"
        private val PERSONAL_ADS_ENABLED = "personal_ads_enabled"
        private val CUSTOM_LAYOUT_KEY = "custom_layout"
        private val IS_PICKER_MODE = "is_picker_mode"

        /**
         * Give other classes in the module access to private members of the fragment.
         */
        internal fun getResultsHolder(fragment: LocationSearchFragment) = fragment.resultsHolder
        internal fun getSearchView(fragment: LocationSearchFragment) = fragment.searchView

        fun newInstance(isInitialHomeSearch: Boolean, isPersonalAdsEnabled: Boolean): LocationSearchFragment {
            val args = Bundle()

            args.putBoolean(INITIAL_HOME_SEARCH, isInitialHomeSearch)
            args.putBoolean(PERSONAL_ADS_ENABLED, isPersonalAdsEnabled)

            val fragment = LocationSearchFragment()
            fragment.arguments = args

            return fragment
        }

        /**
         * Sets picker mode and the picker layout. INITIAL_HOME_SEARCH and PERSONAL_ADS_ENABLED are
         * left unset, so both read as false.
         */
        fun newPickerInstance(): LocationSearchFragment {
            val args = Bundle().apply {
                putBoolean(IS_PICKER_MODE, true)
                putInt(CUSTOM_LAYOUT_KEY, R.layout.location_picker_fragment)
            }
            val fragment = LocationSearchFragment()
            fragment.arguments = args
            return fragment
        }

        fun getArgumentsFromBundle(b: Bundle): LocationEditState {
            val state = LocationEditState()
            // The id is read as a required value, while both flags default to false when absent.
            state.id = BundleExtensions.getRequiredString(b, EXTRA_LOCATION_ID)
            state.isHomeChanged = b.getBoolean(EXTRA_LOCATION_CHANGED, false)
            state.isRenamed = b.getBoolean(EXTRA_LOCATION_RENAMED, false)
            return state
        }
    }
}
