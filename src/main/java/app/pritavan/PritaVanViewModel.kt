/*
 * Backs the landscape organizer screen. It loads landscape categories through the item repository,
 * tracks which landscape is selected and which one fills the current-landscape section, and
 * reports the outcome to the host through the onResult callback. The screen assigns the lateinit
 * callbacks and then calls onViewCreated with parameters built by createParams. That call stores
 * the parameters, adds the selection and item-change listeners once, and starts loading; each
 * loaded list then passes through onItemsLoaded, which marks the selection, scrolls and fills the
 * title and current section. Clicks, activity results and the photo, import and selection
 * controllers all end in done or closeWithResult, which clear isOpened and deliver a result.
 * Hiding the screen starts a ten-minute timer that asks the host to drop the model, and showing,
 * resuming or destroying the screen cancels that timer.
 */
package app.pritavan

import app.flags.AppBuildInfo
import category.CategoryArgs
import app.util2.ArgsBundle
import utils.Threads as ThreadChecks
import pritavan.LandscapeBundleFactory as LandscapeCardArgs
import pritavan.ImportLandscapeController as LandscapeImportController
import pritavan.ActionModeController as LandscapeSelectionController
import pritavan.EditLandscapeController2 as PhotoLandscapeController
import app.core.Clock
import app.core.DebugFlags as BuildFlags
import v4.Logger
import app.valdero.ValdeRoResult as EraserResult
import files.LandscapeFileTypes
import i18n.Strings
import app.pritavan.LandscapeItemFactory
import app.landscape.author.ViewItemRepository as LandscapeOrganizerModel
import app.pritavan.LandscapeCategoryState as CategoryViewState
import app.pritavan.CurrentLandscapeSectionState as CurrentLandscapeState
import app.pritavan.ActionModeState as ActionMenuState
import app.pritavan.ItemScrollState as ScrollRequest
import app.pritavan.LandscapeActionItem as ItemStateChange
import app.pritavan.LandscapeEditorResult as LandscapeCreateResult
import app.pritavan.UnlockDialogState as UnlockRequest
import app.landscape.author.NativeLandscapeRepository as NativeLandscapeItems
import params.LandscapeOrganizerParams
import params.ReplyToCommentParams
import app.storage.Permission
import app.storage.PermissionCallback as PermissionResultListener
import platform.PlatformServices
import app.telemetry.Analytics
import app.telemetry.CrashReporting as ErrorReporter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListenerFactory
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.ViewModel
import app.activity.Screen as StorageWizardReason
import app.time.Timer
import requests.NavigationRequest as ActivityRequest
import di.IntentHolder as ActivityResult
import uistate.AddMenuItem
import yo.viewmodel.DialogListItem
import uistate.DialogRequest as DialogState
import uistate.PermissionRequest
import uistate.ProgressState
import di.StationsState as ShowcaseResourceState
import model.LoadState
import model.ErrorMessage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.PritaVanResult

class PritaVanViewModel : ViewModel() {

    companion object IntPair {
        private const val LOG_TAG = "PritaVanViewModel"
        /**
         * 600000 ms is ten minutes. startDisposeTimer waits this long after the screen is hidden
         * before invoking onDisposeTimeout.
         */
        private const val DISPOSE_TIMEOUT_MS = 600000L

        /**
         * Builds organizer parameters from the screen arguments. Open and camera default to
         * enabled, and the other flags default to false. When geo mode is on, isNewGeoLocation is
         * true only when a city id was remembered by an earlier setResult and it differs from the
         * city resolved now. For example, a remembered city A and a resolved city B give true,
         * while no remembered city gives false even if the current city is known.
         */
        fun createParams(args: ArgsBundle): LandscapeOrganizerParams {
            val params = LandscapeOrganizerParams()
            params.scrollToLandscape = args.getString("extra_scroll_to_landscape")
            params.scrollToMiddle = args.getBoolean("extra_scroll_to_middle", false)
            params.locationId = args.getString("locationId")
            params.resolvedLocationId = args.getString("resolvedLocationId")
            params.selectedLandscapeId = args.getString("selectedLandscapeId")
            params.isOpenEnabled = args.getBoolean("openEnabled", true)
            params.isOpenCameraEnabled = args.getBoolean("extra_open_camera_enabled", true)
            params.isGalleryAndCameraButtonsDiscovery = args.getBoolean("extra_gallery_and_camera_buttons_discovery", false)
            val locationManager = YoModel.locationManager
            params.isSelectionMode = args.getBoolean("extra_landscape_selection_mode", false)
            // Geo mode is only worked out outside selection mode, when the selected location is
            // "#home" and geo-location is enabled. In selection mode the flag keeps whatever value
            // the new params object starts with.
            if (!params.isSelectionMode) {
                params.isGeoLocation = "#home" == locationManager.selectedId && locationManager.isGeoLocationEnabled
            }
            if (params.isGeoLocation) {
                val geoLocationId = locationManager.geoLocationInfo.locationId
                val geoLocationCityId = if (geoLocationId != null) locationManager.resolveCityIdOrNull(geoLocationId) else null
                val lastGeoLocationCityId = UiOptions.Hud.pritaVan.lastGeoLocationCityId
                val isNew = lastGeoLocationCityId != null && lastGeoLocationCityId != geoLocationCityId
                params.isNewGeoLocation = isNew
                Logger.log("LandscapeOrganizerParams.init(), lastCityId=$lastGeoLocationCityId, geoLocationId=$geoLocationId, myIsNewGeoLocation=$isNew")
            }
            // The reply parameters arrive as JSON. When present, onViewCreated or
            // openCommentIfRequested later opens the landscape card for that comment.
            val replyParams = args.getString("reply_to_comment_params")
            if (replyParams != null) {
                params.replyToCommentParams = ReplyToCommentParams.fromJson(replyParams)
            }
            return params
        }
    }

    /**
     * These callbacks must be assigned before the first call that uses them, or Kotlin throws
     * UninitializedPropertyAccessException. The nullable callbacks below may stay unset; they are
     * called with ?.invoke and skipped when null.
     */
    lateinit var onCategoriesLoaded: () -> Unit
    lateinit var onCategoryStateChanged: (CategoryViewState) -> Unit
    lateinit var onResult: (PritaVanResult) -> Unit
    lateinit var onShowPermissionDialog: (PermissionRequest) -> Unit
    lateinit var onOpenActivity: (ActivityRequest) -> Unit
    lateinit var onShowToast: (ErrorMessage) -> Unit
    lateinit var onScrollToItem: (ScrollRequest) -> Unit
    lateinit var onScrollToCategory: (Int) -> Unit
    lateinit var onShowUnlockDialog: (UnlockRequest) -> Unit
    lateinit var onShowDeleteLandscapesDialog: (DialogState) -> Unit
    lateinit var onProgressStateChanged: (ProgressState) -> Unit
    /**
     * Called when the dispose timer fires. onDispose sets it to null, so a tick after disposal
     * does nothing.
     */
    var onDisposeTimeout: (() -> Unit)? = null
    var onShowcaseStateChanged: ((LoadState) -> Unit)? = null

    @JvmField
    var onShowStorageWizard: ((StorageWizardReason) -> Unit)? = null

    /**
     * Set by the screen. It decides whether showAddLandscapeMenu adds the Browse row, which has id
     * 2.
     */
    @JvmField
    var isBrowseEnabled = false

    /** Asks for a purchase of the full version, from the given screen. */
    @JvmField
    var onPurchaseRequest: ((StorageWizardReason) -> Unit)? = null

    /** False while the user's landscapes are being restored; the screen shows only its title then. */
    @JvmField
    val restoreState = ObservableValue(true)

    /** Asks the screen to send the user to the app's settings to allow storage access; the value is the request code. */
    @JvmField
    val storageAccessRequest = EventDispatcher()

    /**
     * Null or a hidden state means no discovery hint is shown. showDiscoveryIfNeeded sets a
     * visible state, and onBackPressed hides a visible hint before it does anything else.
     */
    val discoveryState = ObservableValue<DiscoveryState?>(null)

    @JvmField
    val onLandscapeChanged = EventDispatcher()

    /**
     * Dispatches the CategoryArgs built in onMoreClick so the screen can open one category on its
     * own.
     */
    var onOpenCategory = EventDispatcher()
        private set

    /**
     * Carries ItemStateChange values for single rows. onItemSelectionChanged,
     * updateSelectedItemState and onShowFragment dispatch here directly. The listener added in
     * onViewCreated forwards changes from the selection controller and the repository here as
     * well.
     */
    @JvmField
    var onItemStateChange = EventDispatcher()

    /**
     * Holds the landscape and action menu of the section above the list.
     * updateCurrentLandscapeSection replaces it only when the new state is not equal to the
     * current one.
     */
    @JvmField
    val currentLandscapeState = ObservableValue(CurrentLandscapeState())

    @JvmField
    val isCurrentLandscapeSectionVisible = ObservableValue(false)

    @JvmField
    val title = ObservableValue("")

    /**
     * Holds the rows of a list dialog. onFileDialogItemSelected reads its items and resets it to a
     * closed state.
     */
    @JvmField
    var dialogState = ObservableValue(DialogState(false))

    /**
     * Replaced by showAddLandscapeMenu with a visible dialog whose rows depend on the current
     * params.
     */
    @JvmField
    var addButtonsState = ObservableValue(AddButtonsState(DialogState(false)))

    /**
     * True between onViewCreated or onShowFragment and the next call to done, closeWithResult or
     * the code-14 card result. Calls made in the wrong state are reported to ErrorReporter rather
     * than thrown.
     */
    private var isOpened = false
    /**
     * Counts the views attached to this model. onViewCreated increments it and onViewDestroyed
     * decrements it. A second attached view fails a check in strict builds and is only reported in
     * other builds.
     */
    private var viewCounter = 0
    /**
     * Set when a landscape is saved, created or edited in a card. setResult copies it into the
     * result so the host can tell that the user's landscapes changed.
     */
    private var isLandscapeModified = false
    /**
     * Until onThumbnailLoadingFinished sets this, onItemsLoaded turns off thumbnails in non-native
     * categories whenever nothing or a native landscape is selected.
     */
    private var isThumbnailsLoaded = false
    /**
     * True from restoreUserLandscapes until onRestoringFinished sees an author category that is
     * not a stub. While it is true, onItemsLoaded does not perform its first scroll.
     */
    private var isRestoring = false
    /**
     * A one-shot flag. The first successful scroll clears it, whether that scroll comes from
     * performScrollAfterItemLoad or from the category-state listener, so later reloads do not move
     * the list.
     */
    private var needsScrollAfterLoad = true
    private var disposeTimer: Timer? = null
    private var isUserInteracted = false
    /**
     * In geo mode it is read from GeoLandscapeBinding for the params location. Each landscape card
     * result not ignored as code 11 overwrites it. It is passed into card args and, in geo mode
     * outside selection mode, into the result.
     */
    private var geoLandscapeBinding: String? = null
    /**
     * Saved in the instance state so that a reply-to-comment card is opened once and not again
     * after the view is recreated.
     */
    private var isCommentOpened = false
    /**
     * Guards the listeners added in onViewCreated. Without it, each new view attached to the same
     * model would add them again and every change would be handled twice.
     */
    private var areViewListenersAdded = false
    /**
     * Set by updateOrganizerParams. Most methods read it, so onViewCreated must run before any of
     * them.
     */
    private lateinit var _pritaVanParams: LandscapeOrganizerParams
    /**
     * Holds the id marked selected in the list. onItemSelectionChanged sets it to null on
     * deselect, and isUserLandscapeSelectionChanged compares against it.
     */
    private val selectedLandscape = SelectedLandscape()
    /**
     * Supplies categories, items and the showcase. Every reload goes through it, and its results
     * come back through categories().observe and onCategoryStateChanged.
     */
    private val itemsModel = LandscapeOrganizerModel("PritaVan")
    private val importController = LandscapeImportController()

    // License state when the organizer was created, used to detect a purchase while it is kept alive
    private val isUnlimitedAtStart = YoModel.licenseManager.isUnlimited

    /**
     * Maps the showcase resource state to a LoadState. Success wins over error, and any other
     * state is shown as loading; a null state is ignored. It is kept in a field so onDispose can
     * remove this same observer.
     */
    private val onShowcaseResourceUpdated: (ShowcaseResourceState?) -> Unit = { state ->
        if (state != null) {
            Logger.info(LOG_TAG, "onShowcaseResourceUpdated: state=" + state.code)
            val showcaseState = if (state.isSuccess) LoadState.success() else if (state.isError) LoadState.error() else LoadState.loading()
            onShowcaseStateChanged?.invoke(showcaseState)
        }
    }

    /**
     * When the selected location changes, finds the landscape bound to the new location. If that
     * landscape differs from the selected one, the list selection, the row state and the current
     * section all move to its item. Nothing happens when no landscape was selected before, or when
     * the new landscape is not found in a loaded category. The listener is added in onViewCreated
     * and removed in onViewDestroyed and onDispose.
     */
    private val onLocationManagerChange: (Event?) -> Unit = {
        val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(locationManager.selectedId)
        if (pritaVanParams.selectedLandscapeId != landscapeId && pritaVanParams.selectedLandscapeId != null) {
            // The filter skips any match in the recent category, so the item found is the one from
            // its own category.
            val item = itemsModel.findItemBy(landscapeId) { it.categoryId != "recent" }
            if (item != null) {
                Logger.info(LOG_TAG, "onLocationManagerChange: item=$item")
                val selectedItem = Road.fromViewItem(item)
                selectItem(selectedItem)
                updateSelectedItemState(selectedItem)
                updateCurrentLandscape(selectedItem)
                pritaVanParams.selectedLandscapeId = landscapeId
            }
        }
    }

    /**
     * Registers the categories observer at construction, so every load or reload of the list goes
     * through onItemsLoaded. A null list throws.
     */
    init {
        itemsModel.categories().observe { categories ->
            if (categories == null) throw IllegalStateException("Required value was null.")
            onItemsLoaded(categories)
        }
        itemsModel.showcase().stateValue().observe(onShowcaseResourceUpdated)
    }

    /**
     * Handles the camera, gallery and editor flows. Its request codes are mapped to the
     * organizer's own codes before they reach the screen.
     */
    private val photoController = PhotoLandscapeController()

    init {
        // After the editor saves, onLandscapeSaved reloads the author category and, on success,
        // closes the screen with the saved landscape.
        photoController.landscapeEditResultEvent.addListener(EventListenerFactory.create<LandscapeCreateResult> { onLandscapeSaved(it) })
        // The code is rewritten on a copy before it goes to the screen. Codes outside 1 to 4 throw
        // in toPhotoActivityCode.
        photoController.navigationEvent.add { request: ActivityRequest ->
            val copy = request.copy()
            copy.requestCode = toPhotoActivityCode(copy.requestCode)
            onOpenActivity(copy)
        }
        // The controller's permission code 1 becomes 124. Any other code throws in
        // toPermissionRequestCode.
        photoController.permissionRequestSignal().add { request: PermissionRequest ->
            val copy = request.copy()
            copy.requestCode = toPermissionRequestCode(copy.requestCode)
            onShowPermissionDialog(copy)
        }
        photoController.toastSignal().add { toast: ErrorMessage ->
            onShowToast(toast)
        }
        photoController.saveEvent.add(HandleCreateResultRef(this))
        // The photo flow can ask for the user's landscapes to be restored, which reloads the
        // author and recent categories.
        photoController.onRestoreRequest.add {
            restoreUserLandscapes()
        }

        // Import progress, messages and the storage wizard request go straight to the screen
        // callbacks.
        importController.onProgressViewStateChanged = { state: ProgressState ->
            onProgressStateChanged(state)
        }
        importController.onShowToast = { toast: ErrorMessage ->
            onShowToast(toast)
        }
        importController.onShowStoragePermissionWizard = {
            onShowStorageWizard?.invoke(StorageWizardReason.SAVE_LANDSCAPE)
        }
        importController.onLandscapeCategoryUpdated = { categoryId: String ->
            itemsModel.reloadCategory(categoryId)
        }
        // After an import, the target category is reloaded. When the reload returns a task and the
        // landscape id is known, a one-time listener runs once that reload finishes.
        importController.onLandscapeImported = { categoryId: String, landscapeId: String? ->
            val task = itemsModel.reloadCategory(categoryId)
            if (task != null && landscapeId != null) {
                task.onFinishSignal.addOnceListener(EventListenerFactory.create(CreateLandscapeCallback(task, this, landscapeId, categoryId)))
            }
        }
    }

    /**
     * Drives the multi-select action mode. Its state is exposed as selectionMode, and item clicks
     * check it first.
     */
    private val selectionController = LandscapeSelectionController()

    init {
        // The controller's code 1 becomes 6. onActivityResult and onOpenActivityDone treat code 6
        // as the end of a share.
        selectionController.shareRequest.add { request: ActivityRequest ->
            val copy = request.copy()
            copy.requestCode = toSelectionActivityCode(copy.requestCode)
            onOpenActivity(copy)
        }
        // The controller may delete only items that the repository reports as editable.
        selectionController.onDeleteItemCallback = { item: LandscapeItem ->
            itemsModel.isEditableItem(item)
        }
        // Any row change for a selected item also refreshes the title.
        onItemStateChange.add { state: ItemStateChange? ->
            if (state != null) {
                val item = state.item as LandscapeItem
                if (item.isSelected) {
                    updateTitle(item)
                }
            }
        }
        // Runs in the last init block, after itemsModel and both controllers exist, because it
        // assigns callbacks on them.
        initCategoryListeners()
    }

    val selectionMode
        get() = selectionController.actionModeState

    val categories
        get() = itemsModel.categories()

    val categoryListState
        get() = categories

    /**
     * Throws UninitializedPropertyAccessException until updateOrganizerParams has run once.
     */
    val pritaVanParams: LandscapeOrganizerParams
        get() = _pritaVanParams

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    /**
     * A small record of a chosen landscape that is passed to done. isCreated and isUnlocked end up
     * in the result, and isNew or isUnlocked makes updateSelectedItemState refresh the row.
     */
    internal class Road(var id: String, var category: String, val name: String?) {
        companion object {
            fun fromViewItem(viewItem: LandscapeItem): Road {
                val road = Road(viewItem.id, viewItem.categoryId, viewItem.name)
                road.isNew = viewItem.isNew
                return road
            }
        }

        var isCreated: Boolean = false
        var isUnlocked: Boolean = false
        var isNew: Boolean = false

        override fun toString(): String {
            return "$id/$category/$name"
        }
    }

    /**
     * Forwards each timer tick to onDisposeTimerTick.
     */
    private inner class DisposeTimerListener : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            onDisposeTimerTick()
        }
    }

    /**
     * Builds the action menu for the current section. Action 1 is always enabled. Action 2 is
     * enabled only when the item is the landscape of the params location and its manifest has
     * surprise menu children. Action 256 is enabled for native or remote ids. Action 16 is enabled
     * when sharing is available, except for author items. For author items that
     * LandscapeInfo.isYlaUrl rejects, actions 65536 and, when the default view wants sky, 1048576
     * are set off, and an extra "Edit Landscape" item with id 268435456 is added.
     * onCurrentLandscapeActionClick handles these same ids.
     */
    private fun createCurrentLandscapeActions(item: LandscapeItem): ActionMenuState {
        val actions = ActionMenuState(true)
        val locationId = _pritaVanParams.location.id
        val currentLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        if (currentLandscapeId == item.id) {
            val landscapeInfo = LandscapeInfoCollection.getOrNull(currentLandscapeId)
            if (landscapeInfo != null) {
                val manifest = if (landscapeInfo.hasManifest) landscapeInfo.manifest else null
                if (manifest != null) {
                    val surpriseMenuUi = manifest.surpriseMenuUi
                    if (surpriseMenuUi != null && surpriseMenuUi.children.isNotEmpty()) {
                        actions.setItemEnabled(2, true)
                    }
                }
            }
        }
        actions.setItemEnabled(1, true)
        if (LandscapeInfo.isNative(item.id) || LandscapeInfo.isRemote(item.id)) {
            actions.setItemEnabled(256, true)
        }
        val isYourPhoto = item.categoryId == "author"
        if (YoModel.isShareAvailable) {
            actions.setItemEnabled(16, !isYourPhoto)
        }
        if (isYourPhoto && !LandscapeInfo.isYlaUrl(item.id)) {
            actions.setItemEnabled(65536, false)
            val info = item.info
            if (info != null && info.getDefaultView().manifest.wantSky) {
                actions.setItemEnabled(1048576, false)
            }
            actions.extraItems.add(ActionItem(268435456, Strings.get("Edit Landscape"), false))
        }
        return actions
    }

    private fun onDisposeTimerTick() {
        Logger.info(LOG_TAG, "onDisposeTimeTick")
        onDisposeTimeout?.invoke()
    }

    /**
     * The final step for choosing a landscape. It clears isOpened, applies the selection to the
     * list, the row and the current section, and then builds and sends the result. A null item, as
     * sent by onBackPressed, skips the list update but still sends a result. Calling it while the
     * screen is closed is reported, not refused.
     */
    internal fun done(selectedItem: Road?, resultCode: Int) {
        Logger.log("PritaVanViewModel.done(), resultCode=" + resultCode + ", selectedItem...\n" + selectedItem)
        if (!isOpened) ErrorReporter.report(IllegalStateException("done() called when the window is NOT opened"))
        isOpened = false
        if (selectedItem != null) {
            selectItem(selectedItem)
            updateSelectedItemState(selectedItem)
            updateCurrentLandscape(selectedItem)
        }
        setResult(selectedItem, resultCode)
    }

    /**
     * Works only for an author item with info. When the sky was not auto-masked, the photo
     * controller opens the editor in place. Otherwise the organizer closes with code 19 and leaves
     * the rest to the host.
     */
    private fun onEditLandscapeAction() {
        val item = currentLandscapeState.value.item ?: return
        if (item.categoryId != "author") {
            return
        }
        val info = item.info ?: return
        if (!info.getDefaultView().manifest.wasSkyAutoMasked) {
            photoController.openLandscapeForEdit(item)
            return
        }
        closeWithResult(19)
    }

    /**
     * In geo mode the current city is remembered first, so the next createParams can tell whether
     * the user has moved. isInvalidated is set when the params asked for "#random", or when
     * isUserLandscapeSelectionChanged reports a change for the chosen id. A null item gives a null
     * landscape id, no name and false created and unlocked flags.
     */
    private fun setResult(selectedItem: Road?, resultCode: Int) {
        val result = PritaVanResult()
        if (_pritaVanParams.isGeoLocation) {
            val locationId = locationManager.geoLocationInfo.locationId
            if (locationId != null) {
                val cityId = locationManager.resolveCityIdOrNull(locationId)
                UiOptions.Hud.pritaVan.lastGeoLocationCityId = cityId
            }
        }
        val landscapeId = selectedItem?.id
        result.selectedLandscapeId = landscapeId
        if (_pritaVanParams.isGeoLocation && !_pritaVanParams.isSelectionMode) {
            result.geoLandscapeBinding = geoLandscapeBinding
        }
        val name = selectedItem?.name
        result.isLandscapeCreated = selectedItem != null && selectedItem.isCreated
        result.landscapeName = name
        result.isLandscapeModified = isLandscapeModified
        result.isLandscapeUnlocked = selectedItem?.isUnlocked ?: false
        result.isGalleryAndCameraButtonsDiscovery = photoController.isDiscoveryEnabled()
        if (_pritaVanParams.scrollToLandscape == "#random") {
            result.isInvalidated = true
        }
        if (landscapeId != null && isUserLandscapeSelectionChanged(landscapeId)) {
            result.isInvalidated = true
        }
        Logger.info(LOG_TAG, "setResult: $landscapeId, modified=$isLandscapeModified, unlocked=${result.isLandscapeUnlocked}")
        result.resultCode = resultCode
        onResult(result)
    }

    private fun displayInfo() = PlatformServices.displayInfo

    /**
     * Row ids 0, 1 and 2 are the ones onAddMenuItemClick and onMenuItemClick dispatch on. Each row
     * is added only when the params or isBrowseEnabled allow it, so the menu can end up empty.
     */
    private fun showAddLandscapeMenu() {
        val state = DialogState(true)
        val buttons = ArrayList<AddMenuItem>()
        if (_pritaVanParams.isOpenCameraEnabled)
            buttons.add(AddMenuItem(0, Strings.get("Camera")))
        if (_pritaVanParams.isOpenEnabled)
            buttons.add(AddMenuItem(1, Strings.get("Photos")))
        if (isBrowseEnabled)
            buttons.add(AddMenuItem(2, Strings.get("Browse")))

        state.items = buttons.toTypedArray()
        addButtonsState.value = AddButtonsState(state)
    }

    /**
     * Fills the current section from the params' selected id before the list has loaded, and does
     * nothing in selection mode. Built-in ids (remote, native or "#random") get a light item whose
     * thumbnail comes from the server or the native repository. A local id needs info with a
     * manifest and a known category, or the section is cleared. An item left without a thumbnail
     * is not shown, and the previous state stays in place.
     */
    private fun showCurrentLandscapeSection() {
        if (pritaVanParams.isSelectionMode) return
        val landscapeId = pritaVanParams.selectedLandscapeId ?: return
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        val isBuiltIn = LandscapeInfo.isRemote(landscapeId) or LandscapeInfo.isNative(landscapeId) or (landscapeId == "#random")
        val isLocal = !isBuiltIn
        var thumbnailUrl: String? = null
        if (isLocal) {
            if (info == null || !info.hasManifest) {
                updateCurrentLandscapeSection(null)
                if (info == null) {
                    Logger.debug(LOG_TAG, "showCurrentLandscapeSection: info missing for $landscapeId")
                }
                if (info != null && !info.hasManifest) {
                    Logger.debug(LOG_TAG, "showCurrentLandscapeSection: manifest missing for $landscapeId")
                }
                return
            }
        }
        val item: LandscapeItem
        if (landscapeId == "#random") {
            // "#random" uses the repository's current random item. If there is none, the section
            // is left unchanged.
            item = itemsModel.getRandomItem() ?: return
        } else if (isLocal) {
            if (info == null) throw IllegalStateException("Required value was null.")
            val categoryId = itemsModel.findCategoryOfLandscape(landscapeId)
            if (categoryId == null) {
                updateCurrentLandscapeSection(null)
                return
            }
            item = LandscapeItemFactory.create(categoryId, info)
        } else {
            // Built-in items start with an empty category id. onItemsLoaded treats that as a
            // placeholder and may replace it with the loaded item.
            item = LandscapeItem("", landscapeId)
            // Remote ids are shown and looked up by the server's short id. Native ids keep the
            // full id.
            item.shortId = if (LandscapeInfo.isRemote(landscapeId)) LandscapeServer.getShortId(landscapeId) else landscapeId
            if (LandscapeInfo.isRemote(landscapeId)) {
                thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(item.shortId)
            } else if (LandscapeInfo.isNative(landscapeId)) {
                val category = itemsModel.findCategory("native")
                if (category != null) {
                    val nativeItem = category.findLandscape(landscapeId)
                    if (nativeItem != null) {
                        item.name = nativeItem.name
                    }
                }
                thumbnailUrl = NativeLandscapeItems.getThumbnailPath(landscapeId)
            }
            item.thumbnailUrl = thumbnailUrl
        }
        item.isNative = LandscapeInfo.isNative(landscapeId)
        if (item.thumbnailUrl == null) return
        updateCurrentLandscapeSection(item)
    }

    /**
     * Started when the screen is hidden. onShowFragment, onResume, onDestroyFragment and onDispose
     * cancel it.
     */
    private fun startDisposeTimer() {
        Logger.info(LOG_TAG, "startDisposeTimer: ...")
        val timer = Timer(DISPOSE_TIMEOUT_MS, 1)
        val listener = DisposeTimerListener()
        timer.onTick.addListener(listener)
        timer.start()
        disposeTimer = timer
    }

    /**
     * Outside geo mode the binding is left as it was.
     */
    private fun readGeoLandscapeBinding() {
        if (!_pritaVanParams.isGeoLocation) return
        geoLandscapeBinding = GeoLandscapeBinding.read(pritaVanParams.location.id)
    }

    /**
     * Updates selectedLandscape even when the item is not found. It then flips the item's
     * isSelected flag and dispatches the change with the item's row index. Deselecting sets
     * selectedLandscape to null, which is why selectItem deselects the old item before it selects
     * the new one.
     */
    private fun onItemSelectionChanged(categoryId: String, landscapeId: String, isSelected: Boolean) {
        Logger.debug(LOG_TAG, "onItemSelectionChanged: cat=$categoryId, lid=$landscapeId selected $isSelected")

        selectedLandscape.landscapeId = if (isSelected) landscapeId else null

        val category = itemsModel.findCategory(categoryId) ?: return
        val selectedItem = category.items.find {
            it.id == landscapeId
        } ?: return
        selectedItem.isSelected = isSelected
        val myIndex = category.items.indexOf(selectedItem)
        val state = ItemStateChange.create(myIndex, selectedItem)
        onItemStateChange.dispatch(state)
    }

    /**
     * A null item clears the section and gives it a disabled menu. Observers are notified only
     * when the new state differs from the current one.
     */
    private fun updateCurrentLandscapeSection(viewItem: LandscapeItem?) {
        val state = CurrentLandscapeState()
        state.item = viewItem
        val actions = if (viewItem == null) ActionMenuState(false) else createCurrentLandscapeActions(viewItem)
        state.actions = actions
        Logger.debug(LOG_TAG, "updateCurrentLandscapeSection: state=$state")
        if (currentLandscapeState.value == state) return
        currentLandscapeState.value = state
    }

    /**
     * Runs for each list of categories the repository publishes. It hides thumbnails where needed,
     * marks the selected item (the default item when no id is selected), finds the scroll target,
     * and hands the category map to the selection controller. It then sets the native layout,
     * reports progress and showcase state, scrolls once, and fills the current section and title.
     */
    private fun onItemsLoaded(categories: List<CategoryViewItem>) {
        val startMs = Clock.now()
        Logger.info(LOG_TAG, "onItemsLoaded: categories count " + categories.size)
        val selectedId = selectedLandscape.landscapeId
        // Thumbnails in non-native categories are held back until onThumbnailLoadingFinished, but
        // only when nothing or a native landscape is selected.
        if (selectedId == null || NativeLandscapeIds.isNative(selectedId)) {
            for (i in 0 until categories.size) {
                val category = categories[i]
                if ("native" != category.id) {
                    category.isThumbnailsEnabled = isThumbnailsLoaded
                }
            }
        }
        var scrollCategoryIndex = -1
        var scrollItemIndex = -1
        var isFound = false
        var selectedItem: LandscapeItem? = null
        // The search stops at the first selected item when no scroll target is set, or at the
        // scroll target when one is set. Items after the stopping point are not touched. For
        // example, with scrollToLandscape "x" at category 2, position 5, the indices become 2 and
        // 5. Without a match both stay -1 and performScrollAfterItemLoad does nothing.
        for (i in 0 until categories.size) {
            val category = categories[i]
            for (j in 0 until category.items.size) {
                val item = category.items[j]
                val isSelected = (selectedId == null && item.isDefault) || (selectedId != null && selectedId == item.id)
                item.isSelected = isSelected
                if (isSelected) {
                    val scrollToLandscape = _pritaVanParams.scrollToLandscape
                    selectedItem = item
                    if (scrollToLandscape == null) {
                        isFound = true
                    }
                }
                if (_pritaVanParams.scrollToLandscape != null) {
                    if (_pritaVanParams.scrollToLandscape == item.id) {
                        scrollItemIndex = j
                        scrollCategoryIndex = i
                        isFound = true
                    }
                }
                if (isFound) break
            }
            if (isFound) break
        }
        val categoryMap = itemsModel.categoriesMap ?: throw IllegalStateException("Required value was null.")
        selectionController.setLandscapeCategoryViewItemMap(categoryMap)
        // The native layout mode is 0 in portrait and 1 in landscape, because 1 xor 1 is 0.
        // onConfigurationChanged uses the same mapping.
        val isPortrait = if (isPortrait()) 1 else 0
        val nativeCategory = categoryMap["native"] ?: throw IllegalStateException("Required value was null.")
        nativeCategory.layoutMode = isPortrait xor 1
        Logger.info(LOG_TAG, "onItemsLoaded: items loading finished in " + (Clock.now() - startMs) + " ms")
        onCategoriesLoaded()
        // A busy import keeps its "Please wait..." progress shown after the reload.
        val progressState = if (!importController.isBusy) ProgressState.HIDDEN else ProgressState(true, Strings.get("Please wait..."))
        onProgressStateChanged(progressState)
        val resourceState = itemsModel.showcase().stateValue().value as ShowcaseResourceState
        val showcaseState = if (resourceState.isSuccess) LoadState.success() else if (resourceState.isError) LoadState.error() else LoadState.loading()
        // Posted to the main thread, so the showcase state reaches the screen only after this load
        // handling has finished.
        Clock.mainThreadController().post {
            onShowcaseStateChanged?.invoke(showcaseState)
        }
        // No scroll happens while restoring, or once the first scroll has already happened.
        if (!isRestoring && needsScrollAfterLoad) {
            performScrollAfterItemLoad(scrollCategoryIndex, scrollItemIndex)
        }
        // The section is filled from the loaded selected item only when it is empty or holds a
        // placeholder with an empty category id. It is also skipped while that item's category
        // still contains a stub item.
        val currentItem = currentLandscapeState.value.item
        val isEmpty = currentItem == null
        val isWithoutCategory = "" == currentItem?.categoryId
        if (selectedItem != null && (isWithoutCategory or isEmpty)) {
            val category = categories.firstOrNull { it.id == selectedItem?.categoryId }
            val pendingItem = category?.items?.firstOrNull { it.isStub }
            if (pendingItem == null) {
                updateCurrentLandscapeSection(selectedItem)
            }
        }
        if (selectedItem != null) {
            updateTitle(selectedItem)
        }
        // Debug builds check that every category id hash is unique, and a duplicate throws.
        if (BuildFlags.isDebug) {
            val ids = LinkedHashSet<Long>()
            for (category in categories) {
                val id = category.getIdHash()
                if (!ids.add(id)) {
                    throw IllegalStateException("Duplicate id $id")
                }
            }
        }
        Logger.info(LOG_TAG, "onItemsLoaded: finished in " + (Clock.now() - startMs) + " ms")
    }

    /**
     * The random category resolves to the repository's current random item. Other items are looked
     * up by category and id, and a missing item leaves the section unchanged.
     */
    private fun updateCurrentLandscape(selectedItem: Road) {
        if (pritaVanParams.isSelectionMode) return
        if (selectedItem.category == "random") {
            val item = itemsModel.getRandomItem()
            if (item != null) {
                updateCurrentLandscapeSection(item)
            }
        } else {
            val item = itemsModel.getItem(selectedItem.category, selectedItem.id)
            if (item != null) {
                updateCurrentLandscapeSection(item)
            }
        }
    }

    /**
     * Deselects the previously selected landscape in its non-recent category and selects the new
     * one. It then clears the info's new flag and writes both the info and the collection back.
     * Without info, only the list selection changes.
     */
    private fun selectItem(selectedItem: Road?) {
        if (selectedItem == null) return
        val selectedInfo = LandscapeInfoCollection.getOrNull(selectedItem.id)
        val oldSelectedLandscapeId = _pritaVanParams.selectedLandscapeId
        val landscapeId = selectedItem.id
        if (oldSelectedLandscapeId != null && landscapeId != oldSelectedLandscapeId) {
            val item = itemsModel.findItemBy(oldSelectedLandscapeId) { it.categoryId != "recent" }
            if (item != null) {
                onItemSelectionChanged(item.categoryId, item.id, false)
            }
        }
        onItemSelectionChanged(selectedItem.category, selectedItem.id, true)
        if (selectedInfo == null) {
            Logger.warn("landscapeInfo is null")
            return
        }
        selectedInfo.isNew = false
        selectedInfo.apply()
        LandscapeInfoCollection.apply()
    }

    /**
     * Reloads the author category for every result, including the null passed for card result 13.
     * A failed save still marks the landscapes as modified but keeps the screen open. A successful
     * save closes with code 10 and isCreated set to false.
     */
    private fun onLandscapeSaved(result: LandscapeCreateResult?) {
        itemsModel.reloadCategory("author")
        if (result == null) return
        isLandscapeModified = true
        if (!result.isSuccess) return

        val landscapeId = result.landscapeId ?: throw IllegalStateException("Required value was null.")
        val name = result.name
        val road = Road(landscapeId, "author", name)
        road.isCreated = false
        done(road, 10)
    }

    private fun updateSelectedLandscape(params: LandscapeOrganizerParams) {
        selectedLandscape.landscapeId = params.selectedLandscapeId
    }

    /**
     * For a new or unlocked road, clears the road's new flag, marks unlocked items in the
     * repository and redispatches the item's row. Otherwise, only a dirty category is refreshed in
     * full and its showcase group marked as notified. For example, a road with isNew true and
     * isUnlocked false dispatches a row change without marking anything unlocked.
     */
    private fun updateSelectedItemState(selectedItem: Road?) {
        if (selectedItem == null) return
        val isChanged: Boolean
        if (!selectedItem.isNew && !selectedItem.isUnlocked) {
            isChanged = false
        } else {
            selectedItem.isNew = false
            if (selectedItem.isUnlocked) {
                itemsModel.markUnlocked(selectedItem.category, selectedItem.id)
            }
            isChanged = true
        }

        val category = itemsModel.categoriesMap[selectedItem.category] ?: return
        if (!isChanged) {
            if (!category.isDirty) return
            category.isDirty = false
            val state = CategoryViewState(category.id)
            state.isFullUpdate = true
            onCategoryStateChanged(state)
            itemsModel.showcase().markGroupNotified(category)
            return
        }
        val index = category.items.indexOfFirst { it.id == selectedItem.id }
        val item = category.items[index]
        val state = ItemStateChange.create(index, item)
        onItemStateChange.dispatch(state)
    }

    /**
     * Native items show their name, or "Landscape" when they have none. Random items show "Random
     * landscape", and all others show "Landscape".
     */
    private fun updateTitle(viewItem: LandscapeItem) {
        title.value = when {
            viewItem.isNative -> viewItem.name ?: Strings.get("Landscape")
            viewItem.categoryId == "random" -> Strings.get("Random landscape")
            else -> Strings.get("Landscape")
        }
    }

    /**
     * Called on category updates while restoring. A stub author category means restoration is
     * still under way, so nothing changes. Otherwise a toast says whether any landscapes came back
     * and, if some did, the list scrolls to the author category; both are posted to the main
     * thread. A missing author category counts as nothing restored, and either way the list is
     * shown again.
     */
    private fun onRestoringFinished(categories: List<CategoryViewItem>) {
        Logger.info(LOG_TAG, "onRestoringFinished:")
        val authorCategory = categories.firstOrNull { category ->
            "author" == category.id
        }
        if (authorCategory == null || !authorCategory.stub) {
            var message = Strings.get("Your landscapes restored")
            val isRestored = authorCategory != null && authorCategory.items.isNotEmpty()
            if (!isRestored) {
                message = Strings.get("No landscapes found")
            }
            val toast = ErrorMessage(message, true)
            Clock.mainThreadController().post { onShowToast(toast) }
            if (isRestored) {
                val index = categories.indexOf(authorCategory)
                Clock.mainThreadController().post { onScrollToCategory(index) }
            }
            isRestoring = false
            restoreState.value = true
        }
    }

    private fun permissions() = PlatformServices.permissions

    /**
     * Unlike onLandscapeSaved, a null result or a missing id throws here. The road is flagged
     * isCreated, so the result reports a new landscape.
     */
    internal fun onLandscapeCreated(result: LandscapeCreateResult?) {
        if (result == null) throw IllegalStateException("Required value was null.")
        isLandscapeModified = true
        val landscapeId = result.landscapeId ?: throw IllegalStateException("Required value was null.")
        val name = result.name
        val road = Road(landscapeId, "author", name)
        road.isCreated = true
        done(road, 10)
    }

    /**
     * Ends the screen without touching the selection. The result carries only the code and an
     * optional landscape id, unlike the fuller result built by setResult.
     */
    private fun closeWithResult(resultCode: Int, landscapeId: String? = null) {
        isOpened = false
        val callback = onResult
        val result = PritaVanResult(resultCode)
        result.landscapeId = landscapeId
        callback(result)
    }

    /**
     * Only result code 10 with a uri counts: storage is initialized from that uri and the user's
     * landscapes are restored. Any other code is ignored.
     */
    private fun onStorageFolderResult(resultCode: Int, uri: String?) {
        when (resultCode) {
            10 -> {
                if (uri == null) return
                PlatformServices.storageAccess().initializeWithUri(uri)
                restoreUserLandscapes()
            }
        }
    }

    /**
     * Changes from the selection controller go straight to the screen. Changes from the repository
     * first fill the current section and check whether restoration has finished, are then
     * forwarded, and may perform the pending first scroll.
     */
    private fun initCategoryListeners() {
        selectionController.onCategoryStateChanged = { state: CategoryViewState ->
            onCategoryStateChanged(state)
        }

        itemsModel.onCategoryStateChanged = { state: CategoryViewState ->
            onCategoryUpdated(state)
            onCategoryStateChanged(state)

            if (needsScrollAfterLoad) {
                // While the first scroll is pending, a category whose selected item is found
                // scrolls horizontally to it. For example, a selected item at position 7 yields a
                // request for position 7, and needsScrollAfterLoad turns false so later updates do
                // not scroll. The category must also be present in the published list.
                val category = itemsModel.findCategory(state.categoryId)
                if (category != null) {
                    val currentItemIndex = category.items.indexOfFirst {
                        it.isSelected
                    }
                    var categoryIndex = -1
                    val categories = itemsModel.categories().value
                    if (categories != null) {
                        categoryIndex = categories.indexOfFirst { it.id == state.categoryId }
                    }
                    if (currentItemIndex >= 0 && categoryIndex >= 0) {
                        needsScrollAfterLoad = false
                        val request = ScrollRequest(state.categoryId, currentItemIndex)
                        request.isVertical = false
                        request.isToMiddle = _pritaVanParams.scrollToMiddle
                        onScrollToItem(request)
                    }
                }
            }
        }
    }

    private fun isPortrait(): Boolean {
        return displayInfo().isPortrait()
    }

    /**
     * Hides the list by setting restoreState to false, then reloads the author and recent
     * categories. onCategoryUpdated calls onRestoringFinished on each update until the author
     * category is no longer a stub.
     */
    private fun restoreUserLandscapes() {
        isRestoring = true
        restoreState.value = false
        itemsModel.reloadCategory("author")
        itemsModel.reloadCategory("recent")
    }

    /**
     * Must run on the main thread. The result arrives through the categories observer registered
     * in init.
     */
    private fun loadCategories() {
        Logger.info(LOG_TAG, "loadCategories")
        ThreadChecks.checkMainThread()
        itemsModel.loadItems()
    }

    // Maps request codes of the selection controller to the activity request codes of the organizer
    private fun toSelectionActivityCode(code: Int): Int {
        // Only code 1 is known. Any other code throws Error rather than an exception.
        return when (code) {
            1 -> 6
            else -> throw Error("Unexpected code $code")
        }
    }

    /**
     * Maps the photo controller's permission code 1 to 124. Any other code throws Error.
     */
    private fun toPermissionRequestCode(code: Int): Int {
        return when (code) {
            1 -> 124
            else -> throw Error("Unexpected code $code")
        }
    }

    // Maps request codes of the photo controller to the activity request codes of the organizer
    private fun toPhotoActivityCode(code: Int): Int {
        // Results come back under these codes: onActivityResult handles 3, and onEraserResult
        // handles 7 and 9.
        return when (code) {
            1 -> 2
            2 -> 3
            3 -> 9
            4 -> 7
            else -> throw Error("Unexpected code $code")
        }
    }

    /**
     * Passes the params to the repository and the photo controller, and tells the selection
     * controller which id is pending.
     */
    private fun applyParams(params: LandscapeOrganizerParams) {
        itemsModel.applyOrganizerParams(params)
        photoController.setOrganizerParams(params)
        selectionController.pendingId = params.selectedLandscapeId
    }

    /**
     * Request code 16 asks the screen to open the landscape card with the given args.
     */
    private fun openLandscapeCard(args: ArgsBundle) {
        val request = ActivityRequest()
        request.requestCode = 16
        request.args = args
        onOpenActivity(request)
    }

    private fun onBrowseClick() {
        Logger.info(LOG_TAG, "onBrowseClick")
        val request = ActivityRequest()
        request.requestCode = 4
        onOpenActivity(request)
    }

    /**
     * The flag is set after opening, so it is saved in the instance state and the card is not
     * opened again after the view is recreated.
     */
    private fun openReplyToComment(params: ReplyToCommentParams) {
        openLandscapeCard(createLandscapeCardArgs(params.item, params.commentId))
        isCommentOpened = true
    }

    /**
     * A file of unknown type only produces a toast. Landscape archives go to the import
     * controller, and every other detected type opens in the photo flow.
     */
    private fun openLandscapeFile(uri: String) {
        val fileType = LandscapeFileTypes.detect(uri)
        if (fileType == null) {
            val toast = ErrorMessage(Strings.get("Landscape file must have an .yla or image extension?"), false)
            onShowToast(toast)
            return
        }
        if (fileType.isLandscapeArchive()) {
            importController.importLandscape(uri)
        } else {
            photoController.openValdeRo(uri, false, false)
        }
    }

    /**
     * Both indices must be 0 or more. A -1 means no target was found, and needsScrollAfterLoad
     * stays set so the category listener can scroll later. The scroll is vertical only when a
     * scroll target came in with the params.
     */
    private fun performScrollAfterItemLoad(categoryIndex: Int, itemIndex: Int) {
        val isVerticalScroll = _pritaVanParams.scrollToLandscape != null
        Logger.info(LOG_TAG, "performScrollAfterItemLoad: scroll to cat=" + categoryIndex + ", pos=" + itemIndex + ", verticalScroll=" + isVerticalScroll)
        if (!(categoryIndex <= -1 || itemIndex <= -1)) {
            needsScrollAfterLoad = false
            val categories = categories.value
            val category = categories?.get(categoryIndex)
            val categoryId = category?.id
            if (categoryId != null) {
                val request = ScrollRequest(categoryId, itemIndex)
                request.isVertical = isVerticalScroll
                request.isToMiddle = _pritaVanParams.scrollToMiddle
                onScrollToItem(request)
            }
        }
    }

    private fun hideDiscovery() {
        discoveryState.value = null
    }

    /**
     * Scrolls to and highlights the item's row. A missing category is only logged, and an item
     * missing from its category gives position -1 in the request.
     */
    private fun scrollToLandscapeItem(item: LandscapeItem) {
        val categories = itemsModel.categories().value ?: throw IllegalStateException("Required value was null.")
        val categoryIndex = categories.indexOfFirst { it.id == item.categoryId }
        if (categoryIndex == -1) {
            Logger.info(LOG_TAG, "scrollToLandscapeItem: missing category " + item.categoryId)
            return
        }
        val itemIndex = categories[categoryIndex].items.indexOfFirst { it.id == item.id }
        val request = ScrollRequest(item.categoryId, itemIndex)
        request.isVertical = false
        request.isHighlighted = true
        onScrollToItem(request)
    }

    /**
     * While restoring, every update checks whether restoration has finished. While the section is
     * still empty, the updated category is searched for the params' selected id, and a match fills
     * the section.
     */
    private fun onCategoryUpdated(state: CategoryViewState) {
        Logger.debug(LOG_TAG, "onCategoryUpdated: $state")
        if (isRestoring) {
            val categories = itemsModel.categories().value ?: throw IllegalStateException("Required value was null.")
            onRestoringFinished(categories)
        }
        if (currentLandscapeState.value.item == null) {
            val selectedId = pritaVanParams.selectedLandscapeId
            if (selectedId != null) {
                val category = itemsModel.findCategory(state.categoryId)
                val myItem = category?.items?.firstOrNull {
                    it.id == selectedId
                }
                if (myItem != null) {
                    updateCurrentLandscapeSection(myItem)
                }
            }
        }
    }

    /**
     * Stops the timer and removes its listeners. Without a timer it does nothing.
     */
    private fun cancelDisposeTimer() {
        val timer = disposeTimer
        if (timer != null) {
            Logger.info(LOG_TAG, "cancelDisposeTimer")
            timer.stop()
            timer.onTick.removeAll()
            disposeTimer = null
        }
    }

    /**
     * Shows the hint only when the photo controller enables discovery and no hint is visible yet.
     */
    private fun showDiscoveryIfNeeded() {
        if (!photoController.isDiscoveryEnabled()) {
            return
        }
        val state = discoveryState.value
        if (state != null && state.isVisible) {
            return
        }
        discoveryState.value = DiscoveryState(true)
    }

    // True when the landscape moves into or out of the user's own landscapes
    private fun isUserLandscapeSelectionChanged(landscapeId: String): Boolean {
        // Checks whether the given id and selectedLandscape.landscapeId sit on different sides of
        // the author category. It returns true when exactly one of them is an author item, or when
        // nothing is selected and the given id is an author item. For example, a selected native
        // id "a" and a given author id "b" give true, and two author ids give false.
        val item = itemsModel.getItem("author", landscapeId)
        if (item != null && selectedLandscape.landscapeId == null) {
            return true
        }
        val selectedId = selectedLandscape.landscapeId
        if (selectedId != null) {
            val selectedItem = itemsModel.getItem("author", selectedId)
            if (selectedItem != null && item == null) {
                return true
            }
            if (selectedItem == null && item != null) {
                return true
            }
        }
        return false
    }

    fun createLandscapeCardArgs(item: LandscapeItem): ArgsBundle {
        return createLandscapeCardArgs(item, null)
    }

    fun onDeleteSelectedClick() {
        selectionController.onDeleteConfirmed()
    }

    /**
     * Builds card args from the params location, the geo flag, the current geoLandscapeBinding and
     * an optional comment id.
     */
    fun createLandscapeCardArgs(item: LandscapeItem, commentId: String?): ArgsBundle {
        return LandscapeCardArgs.createBundle(_pritaVanParams.location.id, _pritaVanParams.isGeoLocation, item, false, geoLandscapeBinding, commentId)
    }

    fun onDestroyFragment() {
        Logger.info(LOG_TAG, "onDestroyFragment")
        ThreadChecks.checkMainThread()
        cancelDisposeTimer()
    }

    /**
     * Closes with code 16 so the host can pick a photo. When discovery is on, the hint is hidden
     * and the choice is logged first.
     */
    fun onPhotosClick() {
        if (photoController.isDiscoveryEnabled()) {
            hideDiscovery()
            Analytics.logEvent("lo_discovery_browse_for_photo", null)
        }
        closeWithResult(16)
    }

    /**
     * Uses request code 123. An empty grant array does nothing. If storage is still not granted,
     * storageAccessRequest sends code 18 so the screen can send the user to settings; once it is
     * granted, the landscapes are restored.
     */
    fun createStoragePermissionRequest(): PermissionRequest {
        val request = PermissionRequest(arrayOf(Permission.STORAGE))
        request.requestCode = 123
        request.message = Strings.get("A permission required to open files")
        request.callback = object : PermissionResultListener() {
            override fun onResult(grantResults: IntArray) {
                if (grantResults.isEmpty()) return
                if (!permissions().isGranted(Permission.STORAGE)) {
                    storageAccessRequest.dispatch(18)
                    return
                }
                restoreUserLandscapes()
            }
        }
        return request
    }

    /**
     * Id 16777216 goes to the photo controller's edit for the current item. Every other id is
     * treated as a current-section action.
     */
    fun onCurrentLandscapeMenuItemClick(itemId: Int) {
        val item = currentLandscapeState.value.item ?: return
        if (itemId == 16777216) {
            photoController.onEditViewItem(item)
        } else {
            onCurrentLandscapeActionClick(itemId)
        }
    }

    /**
     * Starts the timer that may later ask the host to dispose this model.
     */
    fun onHideFragment() {
        Logger.info(LOG_TAG, "onHideFragment")
        ThreadChecks.checkMainThread()
        startDisposeTimer()
    }

    fun onListScrolled() {
        isUserInteracted = true
    }

    /**
     * Rows are loaded lazily: an item is loaded only when it is shown and still marked
     * needsLoading.
     */
    fun onItemShown(item: LandscapeItem) {
        if (item.needsLoading) {
            itemsModel.loadItem(item)
        }
    }

    /**
     * In action mode a click toggles selection. On TV, a premium item without the unlimited
     * license shows the unlock dialog unless the YoModel store flag checked here is true. Any
     * other TV click selects the item and closes with code 10. Off TV, the click opens the
     * landscape card, after the random placeholder is replaced by the repository's random item.
     */
    fun onItemClick(position: Int, item: LandscapeItem) {
        Logger.info(LOG_TAG, "onItemClick: $item")
        if ((selectionMode.value as ActionMenuState).isEnabled) {
            selectionController.onItemSelected(position, item)
            return
        }
        val model = YoModel
        val licenseManager = model.licenseManager
        val isLocked = item.isPremium && !licenseManager.isUnlimited
        val buildInfo = AppBuildInfo
        if (buildInfo.isTv && isLocked) {
            if (!model.isRustore) {
                onShowUnlockDialog(UnlockRequest(true, item.id))
                return
            }
        }

        var selected = item
        if (!buildInfo.isTv) {
            if ("random" == selected.categoryId) {
                selected = itemsModel.getRandomItem() ?: throw IllegalStateException("Required value was null.")
            }
            openLandscapeCard(createLandscapeCardArgs(selected))
        } else {
            val selectedItem = Road.fromViewItem(selected)
            done(selectedItem, 10)
        }
    }

    /**
     * Dispatches on the card's result code. Code 11 ignores the result; 12 keeps only the geo
     * binding; 13 marks a change and reloads author; 14 closes with the surprise id; 17, 18 and 19
     * close with the item id. Any other code with data selects the item and unlocks it when the
     * card says so. A random item is replaced by the first item of the random category before it
     * is selected.
     */
    fun onLandscapeCardResult(result: ActivityResult) {
        val resultCode = result.resultCode
        Logger.info(LOG_TAG, "onLandscapeCardResult: $resultCode")
        if (resultCode == 11) return
        // Read before the code checks below, so a code-12 result still updates the binding.
        geoLandscapeBinding = result.args.getString("geoLandscapeBinding")
        var myItem = LandscapeItem.fromJsonString(result.args.getString("item", "{}"))
        if (resultCode == 12) {
            return
        }
        if (resultCode == 13) {
            isLandscapeModified = true
            onLandscapeSaved(null)
            return
        }
        if (resultCode == 14) {
            isOpened = false
            val callback = onResult
            val organizerResult = PritaVanResult(resultCode)
            organizerResult.surpriseId = result.args.getString("surprise_id")
            callback(organizerResult)
            return
        }
        if (resultCode == 17 || resultCode == 18 || resultCode == 19) {
            closeWithResult(resultCode, myItem.id)
            return
        }
        if (result.data == null) return
        if (result.args.getBoolean("edited", false)) {
            isLandscapeModified = true
        }
        if ("random" == myItem.categoryId) {
            val category = itemsModel.findCategory("random") ?: throw IllegalStateException("Required value was null.")
            myItem = category.items[0]
        }
        if (result.args.getBoolean("landscape_unlocked", false)) {
            onLandscapeUnlocked(myItem)
        } else {
            scrollToLandscapeItem(myItem)
            done(Road.fromViewItem(myItem), 10)
        }
    }

    /**
     * Replaces the params, pushes them to the repository and both controllers, then syncs
     * selectedLandscape. onViewCreated calls it, and it can be called again with new params.
     */
    fun updateOrganizerParams(params: LandscapeOrganizerParams) {
        _pritaVanParams = params
        applyParams(_pritaVanParams)
        updateSelectedLandscape(_pritaVanParams)
        Logger.info(LOG_TAG, "updateOrganizerParams: selectedLandscapeId=" + params.selectedLandscapeId + ", scrollToLandscape=" + params.scrollToLandscape
                + ", discovery=" + params.isGalleryAndCameraButtonsDiscovery)
    }

    fun onLandscapeEditedFromCategory(landscapeViewItem: LandscapeItem) {
        Logger.info(LOG_TAG, "onLandscapeEditedFromCategory:")
        itemsModel.reloadCategory(landscapeViewItem.categoryId)
    }

    fun onImportCancel() {
        importController.cancelImport()
    }

    fun onLandscapeSelected(landscapeItem: LandscapeItem) {
        scrollToLandscapeItem(landscapeItem)
        done(Road.fromViewItem(landscapeItem), 10)
    }

    fun onLandscapeUnlocked(item: LandscapeItem) {
        Logger.info(LOG_TAG, "onLandscapeUnlocked: " + item.id)
        scrollToLandscapeItem(item)
        val road = Road.fromViewItem(item)
        road.isUnlocked = true
        done(road, 10)
    }

    /**
     * All items are reported under the category of the first item.
     */
    fun onLandscapesDeletedFromCategory(items: List<LandscapeItem>?) {
        if (items == null) return
        Logger.info(LOG_TAG, "onLandscapesDeletedFromCategory: count=" + items.size)
        itemsModel.onLandscapesDeleted(items.first().categoryId, items)
    }

    /**
     * Builds the tutorial URL from YoModel.rootDomain and the UI language code, and sends it with
     * request code 10. A missing language throws.
     */
    fun onTutorialClick() {
        val request = ActivityRequest()
        val language = Strings.getLanguage() ?: throw IllegalStateException("Required value was null.")
        val urlLanguage = Strings.toLangCode(language)
        request.url = "http://" + YoModel.rootDomain + "/tutorial/create_photo_landscape/" + urlLanguage
        request.requestCode = 10
        onOpenActivity(request)
    }

    /**
     * Starts action mode on a selectable item when action mode is not already on. It returns true
     * only in that case, which marks the long press as handled.
     */
    fun onItemLongClick(position: Int, viewItem: LandscapeItem): Boolean {
        val state = selectionMode.value as ActionMenuState
        if (viewItem.isSelectable && !state.isEnabled) {
            selectionController.startActionMode(position, viewItem)
            return true
        }
        return false
    }

    /**
     * In action mode, More leaves action mode instead of opening the category. A category of 600
     * items is passed as its id and title only, while one of 500 is passed as a full copy.
     */
    fun onMoreClick(item: CategoryViewItem) {
        Logger.info(LOG_TAG, "onMoreClick: $item")
        if ((selectionController.actionModeState.value as ActionMenuState).isEnabled) {
            selectionController.exitActionMode()
            return
        }
        // Very large categories are passed without their items
        val category = if (item.items.size > 500) CategoryViewItem(item.id, item.title) else item.copy()
        // The args carry the params location and geo flag along with the category chosen above.
        val args = CategoryArgs.create(_pritaVanParams.location.id, _pritaVanParams.isGeoLocation, category)
        onOpenCategory.dispatch(args)
    }

    /**
     * With the storage access framework, a missing folder, or one that is no longer available
     * (which is forgotten first), opens the storage wizard. A folder on the primary storage root
     * is imported directly; otherwise request 13 is sent and handled in onActivityResult. Without
     * the framework, a granted storage permission restores the landscapes at once, and otherwise
     * the permission dialog is shown.
     */
    fun onRestoreUserItemsClick() {
        Logger.info(LOG_TAG, "onRestoreUserItemsClick")
        val platform = PlatformServices
        val access = platform.storageAccess()

        if (PlatformServices.isStorageAccessFrameworkAvailable()) {
            if (access.isInitialized()) {
                if (!platform.storageAccess().isStorageDirAvailable()) {
                    access.forgetCurrentStorageFolder()
                    onShowStorageWizard?.invoke(StorageWizardReason.RESTORATION)
                } else {
                    if (access.isUsingPrimaryStorageRoot()) {
                        val storageUri = access.getStorageUri() ?: throw IllegalStateException("Required value was null.")
                        importController.importLandscapesFromUri(storageUri)
                    } else {
                        val request = ActivityRequest()
                        request.requestCode = 13
                        onOpenActivity(request)
                    }
                }
            } else {
                onShowStorageWizard?.invoke(StorageWizardReason.RESTORATION)
            }
        } else {
            if (permissions().isGranted(Permission.STORAGE)) {
                restoreUserLandscapes()
            } else {
                val request = createStoragePermissionRequest()
                onShowPermissionDialog(request)
            }
        }
    }

    fun onRetryShowcaseLoad() {
        Logger.info(LOG_TAG, "onRetryShowcaseLoad")
        itemsModel.showcase().loadMore()
    }

    /**
     * Pairs with the restore in onViewCreated. Both controllers and the comment flag are written
     * to the same bundle.
     */
    fun onSaveInstanceState(outState: ArgsBundle) {
        photoController.onSaveInstanceState(outState)
        importController.onSaveInstanceState(outState)
        outState.putBoolean("comment_opened", isCommentOpened)
    }

    /**
     * Clears the flag first so a new reply request always opens its card, unlike the guarded path
     * in onViewCreated.
     */
    fun openCommentIfRequested(organizerParams: LandscapeOrganizerParams) {
        val replyParams = organizerParams.replyToCommentParams
        if (replyParams != null) {
            isCommentOpened = false
            openReplyToComment(replyParams)
        }
    }

    /**
     * Marks the screen as open and cancels a pending dispose. A "#random" selection reloads the
     * random category. Native rows that the repository says need a refresh are redispatched.
     * Finally the current section and geo binding are refreshed from the params.
     */
    fun onShowFragment() {
        Logger.info(LOG_TAG, "onShowFragment")
        if (isOpened) ErrorReporter.report(IllegalStateException("onShowFragment() called when the window is opened"))
        isOpened = true

        ThreadChecks.checkMainThread()
        cancelDisposeTimer()

        if ("#random" == _pritaVanParams.selectedLandscapeId) {
            itemsModel.reloadCategory("random")
        }

        val category = itemsModel.findCategory("native")
        if (category != null) {
            category.items.forEachIndexed { index, item ->
                if (NativeLandscapeItems.needsRefresh(item)) {
                    val changedItem = category.items[index]
                    val state = ItemStateChange.create(index, changedItem)
                    onItemStateChange.dispatch(state)
                }
            }
        }

        showCurrentLandscapeSection()
        readGeoLandscapeBinding()
    }

    /**
     * Request 7 carries an edit result and request 9 a creation result. Any other code is ignored.
     */
    fun onEraserResult(requestCode: Int, eraserResult: EraserResult) {
        if (requestCode == 7) {
            photoController.onEditLandscapeResult(eraserResult)
        } else if (requestCode == 9) {
            photoController.onCreateLandscapeResult(eraserResult)
        }
    }

    fun onStorageMigrationFinished() {
        Logger.info(LOG_TAG, "onStorageMigrationFinished")
        restoreUserLandscapes()
    }

    /**
     * Returns false only when there is no reply request, the location and selected id are
     * unchanged, the license state matches the one at start, and the new params ask for neither a
     * scroll target nor discovery. For example, the same location and id after a purchase since
     * the model was created give true.
     */
    fun isReloadRequired(params: LandscapeOrganizerParams): Boolean {
        if (pritaVanParams.replyToCommentParams != null) {
            return true
        }
        val licenseManager = YoModel.licenseManager
        if (!_pritaVanParams.hasDifferentLocation(params)) {
            if (_pritaVanParams.selectedLandscapeId == params.selectedLandscapeId && isUnlimitedAtStart == licenseManager.isUnlimited) {
                if (params.scrollToLandscape.isNullOrEmpty() && !params.isGalleryAndCameraButtonsDiscovery) {
                    return false
                }
            }
        }
        return true
    }

    fun onStorageWizardFinish(granted: Boolean) {
        Logger.info(LOG_TAG, "onStorageWizardFinish: granted=$granted")
        if (!granted) return
        restoreUserLandscapes()
    }

    /**
     * Sends code 14 with the surprise id but, unlike the code-14 branch of onLandscapeCardResult,
     * leaves isOpened as it is.
     */
    fun onSurpriseSelected(surpriseId: String) {
        val result = PritaVanResult()
        result.resultCode = 14
        result.surpriseId = surpriseId
        onResult(result)
    }

    fun reloadAuthorCategory() {
        itemsModel.reloadCategory("author")
    }

    /**
     * Turns on thumbnails in every category that had them off, sending one state change per such
     * category. isThumbnailsLoaded then stops later loads from turning them off again.
     */
    fun onThumbnailLoadingFinished() {
        isThumbnailsLoaded = true

        val categories = itemsModel.categories().value ?: throw IllegalStateException("Required value was null.")
        Logger.info(LOG_TAG, "onThumbnailLoadingFinished: updating " + categories.size + " categories")
        for (i in 0 until categories.size) {
            val category = categories[i]
            if (!category.isThumbnailsEnabled) {
                category.isThumbnailsEnabled = true
                onCategoryStateChanged(CategoryViewState(category.id))
            }
        }
    }

    fun onSelectionAction(actionId: Int) {
        selectionController.onMenuAction(actionId)
    }

    fun onUserInteraction() {
        isUserInteracted = true
    }

    /**
     * Code 6 ends the share that the selection controller started.
     */
    fun onOpenActivityDone(state: ActivityRequest) {
        if (state.requestCode == 6) {
            selectionController.onDismiss()
        }
    }

    /**
     * Attaches a view. It checks the single-view rule, restores saved controller state, stores the
     * params and adds the item listeners once for the model's lifetime. It then opens a pending
     * reply card, shows the current section, reads the geo binding, listens for location changes
     * and starts loading. The params must be stored before showCurrentLandscapeSection and
     * loadCategories, because both read them.
     */
    fun onViewCreated(pritaVanParams: LandscapeOrganizerParams, savedState: ArgsBundle?) {
        Logger.info(LOG_TAG, "onViewCreated: isPortrait=" + isPortrait())

        if (isOpened) ErrorReporter.report(IllegalStateException("onViewCreated() called when the window is opened"))
        isOpened = true
        viewCounter++
        Logger.log("onViewCreated(), viewCounter=$viewCounter")
        val isStrict = BuildFlags.isStrict
        // In strict builds a second attached view fails this check. In other builds it is only
        // reported below.
        if (!(viewCounter == 1 || !isStrict)) throw IllegalStateException("Check failed.")
        if (viewCounter > 1) {
            ErrorReporter.report(IllegalStateException("More than one view attached to the model"))
        }
        title.value = Strings.get("Landscape")
        if (savedState != null) {
            photoController.onRestoreInstanceState(savedState)
            importController.onRestoreInstanceState(savedState)
            isCommentOpened = savedState.getBoolean("comment_opened", false)
        }
        isCurrentLandscapeSectionVisible.value = !pritaVanParams.isSelectionMode
        updateOrganizerParams(pritaVanParams)
        if (!areViewListenersAdded) {
            areViewListenersAdded = true
            selectionController.deleteRequest.add { state: DialogState? ->
                if (state == null) throw IllegalStateException("Required value was null.")
                onShowDeleteLandscapesDialog(state)
            }

            selectionController.busy.add { isInProgress: Boolean -> onProgressStateChanged(ProgressState.create(isInProgress)) }

            // One listener serves both the selection controller and the repository. When the
            // changed item is the current landscape, the section is refreshed, and every change is
            // forwarded to onItemStateChange.
            val onSelectionChange = EventListenerFactory.create<ItemStateChange> { state ->
                var myItem: LandscapeItem? = null

                // When the current landscape is removed, the section falls back to the fixed
                // native id below, or to the removed item itself when that native item is not
                // loaded. An updated current landscape is replaced by the new item.
                run l1@{
                    if (state.isRemoved) {
                        val id = (state.item as LandscapeItem).id
                        val selectedId = currentLandscapeState.value.item?.id
                        if (id == selectedId) {
                            // The current landscape was removed, fall back to the village landscape
                            val category = itemsModel.findCategory("native")
                            myItem = category?.items?.find { it.id == "com.yowindow.village" }
                            if (myItem != null) return@l1
                            myItem = state.item as LandscapeItem
                            return@l1
                        }
                    }
                    if (state.isUpdated) {
                        val id = (state.item as LandscapeItem).id
                        val selectedId = currentLandscapeState.value.item?.id
                        if (id == selectedId) {
                            myItem = state.item as LandscapeItem
                        }
                    }
                }
                if (myItem != null) updateCurrentLandscapeSection(myItem!!)

                onItemStateChange.dispatch(state)
            }
            selectionController.itemChangeEvent.addListener(onSelectionChange)
            itemsModel.itemChangedEvent.addListener(onSelectionChange)
        }

        // Skipped when the comment card was already opened before the view was recreated.
        if (!isCommentOpened) {
            val replyParams = pritaVanParams.replyToCommentParams
            if (replyParams != null) {
                openReplyToComment(replyParams)
            }
        }

        showCurrentLandscapeSection()
        readGeoLandscapeBinding()
        // onViewDestroyed removes this listener, so each created view adds it once.
        locationManager.onChange.add(onLocationManagerChange)
        loadCategories()
    }

    /**
     * Handles results by request code. Codes 3 and 4 need result code 10 and a uri, and go to the
     * gallery photo and browsed file paths. Code 6 ends a share. Codes 11 and 12 set up the
     * storage folder, and 12 also passes the result to the import controller. Code 13 goes to the
     * import controller.
     */
    fun onActivityResult(result: ActivityResult) {
        val requestCode = result.requestCode
        if (requestCode == 3) {
            if (result.resultCode != 10) return
            val uri = result.data ?: return
            Logger.info(LOG_TAG, "onPhotoSelected uri=" + uri + ", type=" + result.type)
            photoController.onGalleryPhotoSelected(uri)
        } else if (requestCode == 4) {
            if (result.resultCode != 10) return
            val uri = result.data ?: return
            Logger.info(LOG_TAG, "onBrowseFileResult: uri=" + uri + ", type=" + result.type)
            openLandscapeFile(uri)
        } else if (requestCode == 6) {
            selectionController.onDismiss()
        } else if (requestCode == 11) {
            onStorageFolderResult(result.resultCode, result.data)
        } else if (requestCode == 12) {
            onStorageFolderResult(result.resultCode, result.data)
            importController.onActivityResult(result.copyWithAction(1))
        } else if (requestCode == 13) {
            // Throws when no storage folder has been saved in GeneralOptions.
            if (GeneralOptions.storageYoWindowFolder == null) {
                throw IllegalStateException("Storage uri is null")
            }
            importController.onActivityResult(result.copyWithAction(2))
        }
    }

    /**
     * Detaches a view: it decrements the view count, stops location updates and hides a visible
     * discovery hint. The other listeners stay in place for the next view.
     */
    fun onViewDestroyed() {
        Logger.info(LOG_TAG, "onViewDestroyed")
        viewCounter--
        Logger.log("onViewDestroyed(), viewCounter=$viewCounter")
        locationManager.onChange.remove(onLocationManagerChange)
        val state = discoveryState.value
        if (state != null && state.isVisible) {
            discoveryState.value = DiscoveryState(false)
        }
    }

    /** A row of the add menu was picked: camera, photos or browse, by the row's id. */
    fun onMenuItemClick(item: DialogListItem) {
        // Unknown ids do nothing here, unlike onAddMenuItemClick, which throws.
        when (item.id) {
            0 -> onCameraClick()
            1 -> onPhotosClick()
            2 -> onBrowseClick()
        }
    }

    /** The screen is in front again: the model it keeps is not to be dropped. */
    fun onResume() {
        cancelDisposeTimer()
    }

    /** An item of the list dialog that [dialogState] shows was picked. */
    fun onFileDialogItemSelected(index: Int) {
        // A dialog without items and an out-of-range index are both ignored. Otherwise the dialog
        // is closed before the row is handled.
        val items = dialogState.value.items ?: return
        if (index !in items.indices) return
        dialogState.value = DialogState(false)
        onMenuItemClick(items[index])
    }

    /** The purchase flow is over; a purchase unlocks the premium landscapes, so the lists are loaded again. */
    fun onPurchaseFlowFinished(purchased: Boolean) {
        Logger.info(LOG_TAG, "onPurchaseFlowFinished: purchased=$purchased")
        if (!purchased) return
        itemsModel.reloadCategory("native")
        itemsModel.reloadCategory("author")
    }

    /** The welcome after a purchase is over. */
    fun onWelcomeFinished() {
        onPurchaseFlowFinished(true)
    }

    /** The screen is gone for good: its listeners are dropped now rather than when the model is cleared. */
    fun dispose() {
        onDispose()
    }

    fun onAddClick() {
        Logger.info(LOG_TAG, "onAddClick")
        showAddLandscapeMenu()
    }

    fun onDiscoveryRequested() {
        showDiscoveryIfNeeded()
    }

    /**
     * Always reports the press as handled. A visible discovery hint is hidden by changing the same
     * state object and assigning it again. Otherwise the screen closes with code 11 and no
     * landscape.
     */
    fun onBackPressed(): Boolean {
        val state = discoveryState.value
        if (state != null && state.isVisible) {
            state.isVisible = false
            discoveryState.value = state
        } else {
            done(null, 11)
        }
        return true
    }

    /**
     * Releases what the model owns: observable values, dispatchers, both controllers, the
     * repository and its showcase observer, the timer and the location listener. The callbacks
     * stored in lateinit fields stay assigned.
     */
    override fun onDispose() {
        Logger.log("PritaVanViewModel.onDispose()")
        onItemStateChange.removeAll()
        addButtonsState.dispose()
        title.dispose()
        currentLandscapeState.dispose()
        isCurrentLandscapeSectionVisible.dispose()
        dialogState.dispose()
        onOpenCategory.removeAll()
        photoController.dispose()
        selectionController.dispose()
        itemsModel.showcase().stateValue().removeObserver(onShowcaseResourceUpdated)
        itemsModel.dispose()
        cancelDisposeTimer()
        onLandscapeChanged.removeAll()
        locationManager.onChange.remove(onLocationManagerChange)
        onDisposeTimeout = null
    }

    /**
     * Closes with code 15 for the camera. When discovery is on, the hint is hidden and the choice
     * is logged first.
     */
    fun onCameraClick() {
        if (photoController.isDiscoveryEnabled()) {
            hideDiscovery()
            Analytics.logEvent("lo_discovery_open_camera", null)
        }
        closeWithResult(15)
    }

    fun onCameraPhotoTaken(photoFileUri: String) {
        photoController.onCameraPhotoTaken(photoFileUri)
    }

    fun onGalleryPhotoSelected(uri: String) {
        photoController.onGalleryPhotoSelected(uri)
    }

    /**
     * A non-empty author category is always redrawn in full. The native category is redrawn only
     * when the orientation changed its layout mode (1 in landscape, 0 in portrait), and in that
     * case a visible discovery hint is replaced by a new visible state.
     */
    fun onConfigurationChanged() {
        Logger.info(LOG_TAG, "onConfigurationChanged")
        val categoryMap = itemsModel.categoriesMap
        val authorCategory = categoryMap["author"]
        val hasAuthorItems = authorCategory?.items?.isNotEmpty() ?: false
        if (hasAuthorItems) {
            val state = CategoryViewState("author")
            state.isFullUpdate = true
            onCategoryStateChanged(state)
        }
        val layoutMode = if (!isPortrait()) 1 else 0
        val nativeCategory = categoryMap["native"] ?: throw IllegalStateException("Required value was null.")
        if (nativeCategory.layoutMode == layoutMode) return
        nativeCategory.layoutMode = layoutMode
        val state = CategoryViewState(nativeCategory.id)
        state.isFullUpdate = true
        onCategoryStateChanged(state)
        val discovery = discoveryState.value
        if (discovery?.isVisible ?: false) {
            discoveryState.value = DiscoveryState(true)
        }
    }

    /**
     * Hides the discovery hint when discovery is on, then opens the add menu either way.
     */
    fun onDiscoveryClick() {
        if (photoController.isDiscoveryEnabled()) {
            hideDiscovery()
        }

        showAddLandscapeMenu()
    }

    /**
     * Unknown ids throw Error.
     */
    fun onAddMenuItemClick(item: AddMenuItem) {
        when (item.id) {
            0 -> onCameraClick()
            1 -> onPhotosClick()
            2 -> onBrowseClick()
            else -> throw Error("Unknown item " + item.id)
        }
    }

    fun onDiscoveryDismissed() {
        discoveryState.value = DiscoveryState(false)
    }

    /**
     * Actions 1 and 256 open the card. Actions 65536 and 1048576 close with codes 18 and 17, and
     * 268435456 goes to onEditLandscapeAction. Other ids are ignored.
     */
    fun onCurrentLandscapeActionClick(actionId: Int) {
        Logger.info(LOG_TAG, "onCurrentLandscapeActionClick: $actionId")
        val selected = currentLandscapeState.value.item ?: return
        if (actionId == 1 || actionId == 256) {
            openLandscapeCard(createLandscapeCardArgs(selected))
        } else if (actionId == 65536) {
            closeWithResult(18)
        } else if (actionId == 1048576) {
            closeWithResult(17)
        } else if (actionId == 268435456) {
            onEditLandscapeAction()
        }
    }

    /**
     * Uses the photo controller's storage request with its code mapped, so code 1 becomes 124.
     */
    fun createPhotoPermissionRequest(): PermissionRequest {
        val request = photoController.createStoragePermissionRequest().copy()
        request.requestCode = toPermissionRequestCode(request.requestCode)
        return request
    }

    fun onCancelSelectionClick() {
        selectionController.exitActionMode()
    }
}
