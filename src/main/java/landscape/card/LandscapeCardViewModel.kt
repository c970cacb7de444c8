/*
 * Runs a landscape card screen. It reads the item passed in the screen arguments, looks up or
 * loads its info and manifest, and sends the resulting state to the screen through observable
 * values and callbacks. onViewCreated must run first, because it sets the args and the item that
 * nearly every other method reads; the lateinit callbacks must also be assigned before anything
 * invokes them. User actions (open, unlock, menu entries, delete, edit, surprise choice) end in
 * sendResult, which copies the original arguments, adds extras and the geo selection, and hands an
 * ActivityResult to onFinish. Editing goes through an edit controller whose events come back into
 * onEditLandscape and onLandscapeInfoUpdated.
 */
package landscape.card

import app.flags.AppBuildInfo
import app.pritavan.ActionModeState
import app.pritavan.LandscapeEditorResult
import app.pritavan.LandscapeItem
import app.valdero.ValdeRoResult
import app.util2.ArgsBundle
import app.log3.AppLog
import app.core.DebugFlags
import app.landscape.author.AuthorLandscapeRepository
import app.landscape.author.ImportedLandscapeRepository as RecentLandscapeRepository
import landscape.loader.loadItem
import landscape.repo.FileLandscapeRepository
import pritavan.EditLandscapeController2
import i18n.Strings
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task2
import rs.lib.mp.ui.ViewModel
import uimodel.ActivityResult
import app.dialog.ButtonState
import dialog.ConfirmDialog
import requests.NavigationRequest as EditLandscapeEvent
import model.ErrorMessage
import uimodel.PropertyItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.ui.BooleanRepo
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeUiControl
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

class LandscapeCardViewModel : ViewModel() {
    /**
     * These lateinit callbacks must be assigned by the screen before any method that invokes them
     * runs; an unassigned one throws UninitializedPropertyAccessException when first used.
     */
    lateinit var onFinish: (ActivityResult) -> Unit
    lateinit var onEditLandscape: (EditLandscapeEvent) -> Unit
    lateinit var onOpenButtonUpdated: (ButtonState) -> Unit
    lateinit var onUnlockButtonUpdated: (ButtonState) -> Unit
    lateinit var onVideoSectionUpdated: (Boolean) -> Unit
    lateinit var onShowToast: (ErrorMessage) -> Unit

    lateinit var onProgressViewVisibilityChanged: (Boolean) -> Unit

    /**
     * These two are optional: they are invoked with ?. so an unset handler is skipped, and
     * onDispose clears them.
     */
    var onUnlockRequested: (() -> Unit)? = null
    var onManifestLoaded: ((Boolean) -> Unit)? = null
    /**
     * Turns true on the first editor result that carries a landscape id and never resets; after
     * that, confirmDiscardChanges finishes with code 13 and finishWithResult adds "edited" to the
     * extras.
     */
    private var landscapeEdited: Boolean = false
    private val editController = EditLandscapeController2()

    private lateinit var args: ArgsBundle

    /**
     * Stays null until onViewCreated runs; onLandscapeInfoUpdated replaces it after an edit of the
     * same landscape.
     */
    val landscapeItem = ObservableValue<LandscapeItem?>(null)
    /**
     * Rebuilt from scratch by updateMenuFlags; onMenuAction handles the action codes it adds.
     */
    val optionsFlags = ObservableValue(ActionModeState(false))

    /**
     * Made visible with a localized message by showDeleteConfirmation.
     */
    val deleteDialog = ObservableValue(ConfirmDialog(false))
    val confirmDialog = ObservableValue(ConfirmDialog(false))

    /** A choice of edit actions for the screen to offer; the chosen one goes to [onValdeRoAction]. */
    val optionsRequest = ObservableValue(uistate.DialogRequest())

    /**
     * Lazy because getLocationId reads args, which exist only after onViewCreated; touching it
     * earlier throws.
     */
    val geoBindingViewModel by lazy { GeoLandscapeBindingDialogViewModel(getLocationId()) }

    /**
     * Non-null only while a manifest load is running, which lets loadLandscapeInfo refuse to start
     * a second load.
     */
    private var manifestLoadTask: Task2? = null

    private val developmentEnabled = false

    /**
     * The pending manifest load is cancelled here so that its finish handler cannot rebuild flags
     * or call back after disposal.
     */
    override fun onDispose() {
        deleteDialog.removeAll()
        confirmDialog.removeAll()
        editController.dispose()
        cancelManifestLoad()
        onUnlockRequested = null
        onManifestLoaded = null
    }

    /**
     * Builds a new UI on every call, so getPropertyItems and onLandscapePropertyChanged see the
     * same child order as long as the manifest does not change. It returns null when there is no
     * info or no manifest. A "picture" manifest that already defines a properties UI fails the
     * check and throws IllegalStateException.
     */
    private fun createPropertiesUi(): LandscapePropertiesUi? {
        val item = checkNotNull(landscapeItem.value) {
            "Required value was null."
        }
        val info = item.info
        if (info == null) return null
        var result = null as LandscapePropertiesUi?
        if (developmentEnabled && info.hasManifest && info.manifest.propertiesUi == null) {
            val ui = LandscapePropertiesUi()
            for (i in 0..5) {
                val child = LandscapeCheckBox()
                child.label = "name $i"
                child.default = false
                child.id = "id_$i"
                ui.children.add(child)
            }
            result = ui
        } else {
            if (info.hasManifest) {
                if (info.manifest.type == "picture") {
                    // Picture landscapes get a generated water/ice properties UI
                    check(info.manifest.propertiesUi == null)
                    result = createWaterIceUi(info)
                } else {
                    result = info.manifest.propertiesUi
                }
            }
        }

        return result
    }

    /**
     * Parses the "item" argument as JSON and attaches whatever info the collection already holds,
     * which may be null.
     */
    fun onViewCreated(args: ArgsBundle) {
        this.args = args
        val itemString = args.requireString("item")

        var landscapeItem = null as LandscapeItem?
        landscapeItem = LandscapeItem.fromJson(JsonUtils.parseJson(itemString))
        landscapeItem.info = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
        // The item the card shows is ready there: the card shows its comments and comment input.
        landscapeItem.isReady = true
        this.landscapeItem.value = landscapeItem

        // Re-reads the value assigned just above, so the message only carries the source string
        // for the log.
        val item = checkNotNull(this.landscapeItem.value) { "landscapeItem.value is null unexpectedly, itemString=" + itemString }
        AppLog.info("PritaVan::LandscapeCardViewModel", "onViewCreated: " + item)
        // Runs before any manifest load; the load's finish handler runs it again once the info
        // arrives.
        updateMenuFlags()

        val info = item.info
        if (info == null || !info.hasManifest) {
            // A native id without loaded info returns here, so the geo selection and the editor
            // listeners below are not set up for it. Any other id starts a load and continues.
            if (LandscapeInfo.Companion.isNative(item.landscapeId)) {
                return
            }
            loadLandscapeInfo()
        }

        if (isGeoBinding()) {
            // Seeds the selection from the argument so confirmDiscardChanges can detect a later
            // change by comparing against it.
            geoBindingViewModel.selectedId.value = getGeoLandscapeBinding()
        }

        editController.navigationEvent.add<EditLandscapeEvent> { onEditLandscape.invoke(it) }
        editController.landscapeEditResultEvent.add<LandscapeEditorResult?> { onLandscapeInfoUpdated(it) }
    }

    /**
     * Returns true only when it has already finished the screen. An edit gives code 13; otherwise
     * a geo selection that differs from the "geoLandscapeBinding" argument gives code 10. For
     * example, argument "a" and selection "b" finish with 10, and sendResult puts "b" into the
     * result.
     */
    fun confirmDiscardChanges(): Boolean {
        if (this.landscapeEdited) {
            sendResult(13)
            return true
        }
        if (getGeoLandscapeBinding() != geoBindingViewModel.selectedId.value) {
            sendResult(10)
            return true
        }
        return false
    }

    fun refreshButtons() {
        updateButtons()
    }

    fun invalidateButtons() {
        updateButtons()
    }

    fun cancelLoading() {
        cancelManifestLoad()
    }

    /**
     * Asks for an unlock only when the license is free, the item is locked and landscape locking
     * is enabled. In every other case it finishes with code 10 and the landscape id as the uri.
     */
    fun requestUnlock() {
        val licenseManager = YoModel.licenseManager
        val item = checkNotNull(this.landscapeItem.value) { "landscapeItem.value is null" }
        if (licenseManager.isFree() && item.locked && YoModel.isLandscapeLockingEnabled) {
            onUnlockRequested?.invoke()
        } else {
            finishWithResult()
        }
    }

    fun onRewardedVideoFinished(result: RewardedVideoResult) {
        AppLog.log("onRewardedVideoFinish(), result=" + result.id)
        // Results with ids 6, 2 and 5 leave trial mode and the screen unchanged.
        if (result.id == 6 || result.id == 2 || result.id == 5) {
            return
        }
        val info = requireLandscapeInfo()
        // Trial mode is updated from whether the ad was watched, and the same flag becomes
        // "landscape_unlocked" in the finish extras.
        LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(info, result.wasAdWatched())
        finishWithResult(result.wasAdWatched())
    }

    /**
     * index is a position in the properties UI's children, as stored in PropertyItem.index by
     * getPropertyItems. The cast throws if that child is not a checkbox. For picture landscapes
     * the repo writes straight into GeneralOptions.
     */
    fun onLandscapePropertyChanged(index: Int, checked: Boolean) {
        val ui = createPropertiesUi() ?: return
        val value = ui.children.get(index) as LandscapeCheckBox
        val repo = checkNotNull(value.repo) { "Required value was null." }
        repo.b = checked
        AppLog.info("PritaVan::LandscapeCardViewModel", "onLandscapePropertyChanged: " + value.id + " -> " + checked)
    }

    /**
     * Ignores a null result or a result without an id. An edit of another landscape finishes with
     * code 13. An edit of this one re-reads its info, which must be present or checkNotNull
     * throws, and publishes a new "author" item built from it.
     */
    private fun onLandscapeInfoUpdated(result: LandscapeEditorResult?) {
        val landscapeId = result?.landscapeId
        if (landscapeId == null) return
        landscapeEdited = true
        val item = this.landscapeItem.value as LandscapeItem? ?: return
        if (item.landscapeId != landscapeId) {
            this.sendResult(13)
            return
        }
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        this.landscapeItem.value = FileLandscapeRepository.Companion.createItem("author", info)
    }

    /**
     * Only these two codes reach the edit controller; any other action is ignored.
     */
    fun onValdeRoAction(action: Int) {
        val landscapeItem = this.landscapeItem.value as LandscapeItem? ?: return
        when (action) {
            16777216 -> {
                this.editController.openLandscapeForEdit(landscapeItem)
            }
            268435456 -> {
                this.editController.onEditViewItem(landscapeItem)
            }
        }
    }

    fun onValdeRoResult(valdeRoResult: ValdeRoResult) {
        editController.onEditLandscapeResult(valdeRoResult)
    }

    /**
     * Finishes with code 14 and carries the chosen id under "surprise_id".
     */
    fun onSurpriseSelected(id: String) {
        val extra = ArgsBundle().apply {
            this.putString("surprise_id", id)
        }
        this.sendResult(14, extra)
    }

    fun onOpenClicked() {
        this.requestUnlock()
    }

    fun onUnlockTapped() {
        this.requestUnlock()
    }

    fun onUnlockRetried() {
        this.requestUnlock()
    }

    /**
     * Handles codes that updateMenuFlags adds. Codes 2 and 16, which it can also add, have no
     * branch here and are ignored.
     */
    fun onMenuAction(action: Int) {
        val item = (this.landscapeItem.value as LandscapeItem?) ?: return
        when (action) {
            1 -> {
                this.editController.openProperties(item)
            }
            4096 -> {
                this.showDeleteConfirmation()
            }
            268435456 -> {
                this.editLandscape()
            }
            65536 -> {
                sendResult(18)
            }
            1048576 -> {
                sendResult(17)
            }
        }
    }

    /**
     * Deletion is routed by item type to the matching repository, and handleDeleteResult receives
     * the outcome. A type other than "author" or "recent" throws.
     */
    fun onRemoveClicked() {
        this.onProgressViewVisibilityChanged.invoke(true)
        val item = this.landscapeItem.value as LandscapeItem? ?: return
        when (item.type) {
            "author" -> {
                AuthorLandscapeRepository.deleteLandscape(item) { this.handleDeleteResult(it) }
            }
            "recent" -> {
                RecentLandscapeRepository.deleteLandscape(item) { this.handleDeleteResult(it) }
            }
            else -> {
                throw IllegalStateException("Not implemented")
            }
        }
    }

    private fun showDeleteConfirmation() {
        val item = (this.landscapeItem.value as LandscapeItem?) ?: return
        deleteDialog.value = ConfirmDialog(true).apply {
            this.message = Strings.localizeFormat("Delete landscape \"{0}\"?", item.title)
        }
    }

    /**
     * On success it reloads the item unless the build flag skips that, then finishes with code 12.
     * On failure it shows an error toast and the screen stays open.
     */
    private fun handleDeleteResult(success: Boolean) {
        this.onProgressViewVisibilityChanged.invoke(false)
        if (success) {
            val item = this.landscapeItem.value as LandscapeItem? ?: return
            if (!AppBuildInfo.Flags.skipReloadAfterDelete()) {
                loadItem(item)
            }
            this.sendResult(12)
            return
        }
        this.onShowToast.invoke(ErrorMessage(Strings.localize("Error"), false))
    }

    /**
     * updateMenuFlags offers the edit action only for "author" items, which is what the check
     * requires. If the default view's manifest was sky auto-masked, the screen finishes with code
     * 19 instead of opening the editor.
     */
    private fun editLandscape() {
        val item = this.landscapeItem.value as LandscapeItem? ?: return
        check(item.type == "author")
        val info = item.info ?: return
        if (info.getDefaultView().manifest.wasSkyAutoMasked) {
            this.sendResult(19)
            return
        }
        this.editController.onEditViewItem(item)
    }

    /**
     * Uses the first view that has water and returns water then ice, at indices 0 and 1. When no
     * view has water it returns null, so such a picture landscape shows no properties.
     */
    private fun createWaterIceUi(info: LandscapeInfo): LandscapePropertiesUi? {
        for (next in info.manifest.views) {
            if (next.water == null) {
                continue
            }
            val ui = LandscapePropertiesUi()
            val waterUi = LandscapeCheckBox()
            waterUi.id = "water"
            waterUi.label = Strings.localize("Water")
            waterUi.repo = WaterRepo()
            ui.children.add(waterUi)

            val iceUi = LandscapeCheckBox()
            iceUi.id = "ice"
            iceUi.label = Strings.localize("Ice")
            iceUi.repo = IceRepo()
            ui.children.add(iceUi)
            return ui
        }
        return null
    }

    /**
     * Throws IllegalStateException if the arguments lack "locationId"; geoBindingViewModel and
     * updateMenuFlags both depend on it.
     */
    private fun getLocationId(): String {
        return checkNotNull(args.getString("locationId")) {
            "Required value was null."
        }
    }

    val title: String
        get() {
            val item = checkNotNull(landscapeItem.value) { "Required value was null." }
            // A custom title that is null falls back to the generic label; only items without a
            // custom title use the type check.
            return when {
                item.hasCustomTitle -> {
                    item.title ?: Strings.localize("Landscape")
                }
                item.type == "random" -> Strings.localize("Random landscape")
                else -> Strings.localize("Landscape")
            }
        }

    private fun getGeoLandscapeBinding(): String? {
        return args.getString("geoLandscapeBinding")
    }

    fun isGeoBinding(): Boolean {
        return args.getBoolean("isGeoLocation", false)
    }

    fun isRemoteOrNative(): Boolean {
        val landscapeId = checkNotNull(this.landscapeItem.value) { "Required value was null." }.landscapeId
        return LandscapeInfo.Companion.isRemote(landscapeId) || LandscapeInfo.Companion.isNative(landscapeId)
    }

    private fun requireLandscapeInfo(): LandscapeInfo {
        return checkNotNull(this.landscapeItem.value?.info) { "Required value was null." }
    }

    /**
     * The field is cleared and the finish handlers are removed before cancelling, so the handler
     * cannot run and a later loadLandscapeInfo can start a fresh task.
     */
    private fun cancelManifestLoad() {
        val task = manifestLoadTask ?: return
        manifestLoadTask = null
        task.onFinishSignal.removeAll()
        task.cancel()
    }

    /**
     * Example: an author landscape with sharing available, deletion allowed, no sky wanted and a
     * non-Yla id gets 16 (passed false), 4096, 268435456, 65536 and 1. Action 2 is added only when
     * the location resolves to this same landscape and its manifest has a non-empty surprise menu.
     */
    private fun updateMenuFlags() {
        val item = (this.landscapeItem.value as LandscapeItem?) ?: return
        val isAuthorLandscape = item.type == "author"
        val isRecent = item.type == "recent"

        val flags = ActionModeState(true)
        val model = YoModel
        val resolvedId = model.landscapeManager.resolveLandscapeIdForLocationId(getLocationId())
        if (resolvedId == item.landscapeId) {
            val info = LandscapeInfoCollection.getOrNull(resolvedId)
            val manifest = if (info?.hasManifest == true) info.manifest else null
            val surpriseUi = manifest?.surpriseMenuUi
            if (surpriseUi != null && surpriseUi.children.isNotEmpty()) {
                flags.addAction(2, true)
            }
        }

        if (model.isShareAvailable) {
            flags.addAction(16, !isAuthorLandscape)
        }

        val landscapeId = item.landscapeId
        if ((isRecent || isAuthorLandscape) && AppBuildInfo.Flags.canDeleteLandscapes()) {
            flags.addAction(4096, true)
        }
        if (isAuthorLandscape && !LandscapeInfo.Companion.isYlaUrl(landscapeId)) {
            val info = item.info
            if (info?.hasManifest == true && info.getDefaultView().manifest.wantSky) {
                flags.addAction(1048576)
            }
            flags.addAction(268435456, true)
            flags.addAction(65536)
            flags.addAction(1)
        }

        this.optionsFlags.value = flags
    }

    /**
     * The open and unlock states get opposite booleans. The video section needs a free license, a
     * locked item and an item not yet unlocked; for example, a locked item with unlocked set gives
     * open false, unlock true and video false.
     */
    private fun updateButtons() {
        val licenseManager = YoModel.licenseManager
        val item = (this.landscapeItem.value as LandscapeItem?) ?: return
        val isLockedPhoto = licenseManager.isFree() && item.locked
        val openButtonState = ButtonState(!isLockedPhoto, Strings.localize("Open"))
        this.onOpenButtonUpdated.invoke(openButtonState)
        val unlockButtonState = ButtonState(isLockedPhoto, Strings.localize("Unlock landscape"))
        this.onUnlockButtonUpdated.invoke(unlockButtonState)
        this.onVideoSectionUpdated.invoke(licenseManager.isFree() && item.locked && !item.unlocked)
    }

    /**
     * Info that is already loaded is reported as true right away, without a task. The task field
     * is set before start, so any call made while the load runs is refused by the guard above.
     * When the load finishes, the handler clears the field, re-reads the info, rebuilds the menu
     * flags and reports whether the info is now loaded.
     */
    fun loadLandscapeInfo() {
        if (manifestLoadTask != null) {
            AppLog.debug("PritaVan::LandscapeCardViewModel", "loadLandscapeInfo: manifest already loading ...")
            return
        }
        val item = (this.landscapeItem.value as LandscapeItem?) ?: return
        if (item.isInfoLoaded()) {
            this.onManifestLoaded?.invoke(true)
        } else {
            AppLog.info("PritaVan::LandscapeCardViewModel", "loadLandscapeInfo")
            val task = LandscapeManifestLoadTask(item.landscapeId)
            task.onFinishSignal.addOnce<Any?> {
                manifestLoadTask = null
                item.info = LandscapeInfoCollection.getOrNull(item.landscapeId)
                updateMenuFlags()
                onManifestLoaded?.invoke(item.isInfoLoaded())
            }
            manifestLoadTask = task
            task.start()
        }
    }

    fun getPropertyItems(): List<PropertyItem> {
        val ui = createPropertiesUi() ?: return emptyList()
        val result = ArrayList<PropertyItem>()
        var index = 0
        for (child in ui.children) {
            // The ordinal advances before the development filter, so the stored index keeps the
            // child's position in ui.children. For example, with children [development checkbox,
            // water] and development off, the water item gets index 1.
            val ordinal = index++
            val uiChild = child as LandscapeUiControl
            if (uiChild.development && !DebugFlags.development) continue
            if (uiChild is LandscapeCheckBox) {
                val item = PropertyItem()
                item.setChecked(checkNotNull(uiChild.repo) {
                    "Required value was null."
                }.b)
                item.index = ordinal
                item.label = Strings.localize(uiChild.label)
                result.add(item)
            }
        }
        return result
    }

    /**
     * The result starts as a copy of every original argument. Extras then overwrite matching keys,
     * and for geo screens a non-null selection overwrites "geoLandscapeBinding".
     */
    private fun sendResult(action: Int, extra: ArgsBundle? = null, uri: String? = null) {
        AppLog.info("PritaVan::LandscapeCardViewModel", "done: code=" + action + ", uri=" + uri)
        val result = ArgsBundle().apply { putAll(args) }
        if (extra != null) {
            result.putAll(extra)
        }
        if (this.isGeoBinding()) {
            this.geoBindingViewModel.selectedId.value?.let { selectedId ->
                result.putString("geoLandscapeBinding", selectedId)
            }
        }
        this.onFinish.invoke(ActivityResult(action, result, uri))
    }

    /**
     * Always finishes with code 10, using the landscape id as the uri; the extras record an edit
     * and a rewarded unlock.
     */
    private fun finishWithResult(rewarded: Boolean = false) {
        val extra = ArgsBundle()
        if (this.landscapeEdited) {
            extra.putBoolean("edited", true)
        }
        if (rewarded) {
            extra.putBoolean("landscape_unlocked", true)
        }
        val item = checkNotNull(this.landscapeItem.value) { "Required value was null." }
        this.sendResult(10, extra, item.landscapeId)
    }

    companion object {
        /** For the manifest load handler: rebuilds the menu actions of [viewModel]. */
        fun updateActionsOf(viewModel: LandscapeCardViewModel) = viewModel.updateMenuFlags()

        /**
         * A non-null task blocks loadLandscapeInfo until it is cleared, and cancelManifestLoad or
         * onDispose will cancel it.
         */
        fun setManifestTaskOf(viewModel: LandscapeCardViewModel, task: Task2?) {
            viewModel.manifestLoadTask = task
        }
    }

    /**
     * Keeps no state of its own: every instance reads and writes the global option, so a change
     * outlives this view model and any rebuilt properties UI.
     */
    class WaterRepo internal constructor() : BooleanRepo {
        override var b: Boolean
            get() {
                return GeneralOptions.toShowWaterInPhotoLandscapes
            }
            set(value) {
                GeneralOptions.toShowWaterInPhotoLandscapes = value
            }
    }

    /**
     * Like WaterRepo, but it is backed by the ice option.
     */
    class IceRepo internal constructor() : BooleanRepo {
        override var b: Boolean
            get() {
                return GeneralOptions.toShowIceInPhotoLandscapes
            }
            set(value) {
                GeneralOptions.toShowIceInPhotoLandscapes = value
            }
    }


}
