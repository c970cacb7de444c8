/*
 * Drives a landscape category list screen. start reads the arguments and wires the action mode
 * controller, the edit controller and the repository to this model's dispatchers, then either
 * shows the items carried in the arguments or asks the repository for them. Repository updates go
 * through onItemsUpdated into itemList and the items observable, while item events from the
 * controller and the repository are patched in by index. Selection follows the location manager
 * and activity results, and a license change seen on a result reloads everything. start must run
 * before any member that reads args or categoryViewItem.
 */
package landscape.organizer

import params.LandscapeOrganizerParams as LocationState
import app.core.Log2
import app.landscape.author.ViewItemRepository
import app.pritavan.ActionModeState
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeActionItem
import app.pritavan.LandscapeCategoryState
import app.pritavan.LandscapeItem
import app.util2.ArgsBundle
import dialog.ConfirmDialog
import di.IntentHolder
import di.MapRequest
import pritavan.ActionModeController
import pritavan.EditLandscapeController2
import pritavan.LandscapeBundleFactory
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.toEventListener
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationManager

/**
 * view model binds category items view with the action mode controller and the items repository.
 *
 * when category is empty requests its items
 * handles item clicks, long clicks and action mode
 * [onActivityResult] receives and processes activity results
 */
class CategoryItemsViewModel : ViewModel() {

    /**
     * Lazy, so categoryViewItem, a lateinit set in start, is read only when title is first used.
     * The value then stays fixed even if onItemsUpdated later replaces categoryViewItem, and a
     * null title throws.
     */
    private val locationIdLazy = lazy { checkNotNull(categoryViewItem.title) }
    private val actions = ActionModeController()

    private val actionsWrapper = EditLandscapeController2()

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    /**
     * When the selected location maps to a landscape other than the selected item's, this selects
     * the item with that landscapeId, or clears the selection if no item has it. E.g. item "a" is
     * selected and the location now maps to "b": "a" is unmarked and "b" is marked, each with an
     * itemUpdateEvents event.
     */
    private val locationChangeListener = { _: Event ->

        val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(locationManager.selectedId)
        val selectedItem = itemList.firstOrNull { it.isSelected }
        if(selectedItem?.landscapeId != landscapeId) {
            val item = itemList.firstOrNull { it.landscapeId == landscapeId }
            if (item != null) {
                Log2.logToOutputs(TAG, "onLocationManagerChange: item=" + item)
                selectItem(item)
            } else {
                clearSelection()
            }
        }
    }

    /**
     * Snapshot of the license state, compared against the live state by updateLicenseState.
     */
    private var isFree = YoModel.licenseManager.isFree()

    val landscapeUpdates = EventDispatcher()

    /**
     * fires requests: item opening, share, editor close
     */
    val itemSelectedEvents = EventDispatcher()

    /**
     * fires with the item selected after an activity result
     */
    val itemDeselectedEvents = EventDispatcher()

    /**
     * fires after items are removed
     */
    val itemsLoadedEvents = EventDispatcher()

    /**
     * fires when landscape selection needed when item is just edited
     */
    val itemSelectEvents = EventDispatcher()

    /**
     * fires when action mode changes its state
     */
    val categoryUpdateEvents = EventDispatcher()

    /**
     * fires when an item changes, including its selection state
     */
    val itemUpdateEvents = EventDispatcher()

    /**
     * fires when item surprise is unlocked, provides the surprise id
     */
    val surpriseIdEvents = EventDispatcher()

    /**
     * fires when the item landscape was unlocked
     */
    val unlockedEvents = EventDispatcher()

    /**
     * progress state. True - visible, false - hidden
     */
    val loading = ObservableValue(false)
    /**
     * Null until the first items arrive; afterwards it holds the itemList instance itself.
     */
    val items = ObservableValue<List<LandscapeItem>?>(null)
    val repository = ViewItemRepository("LandscapeCategory")
    val title: String get() = locationIdLazy.value
    /**
     * Throws if the arguments have no "locationId".
     */
    val locationId: String get() = checkNotNull(args.getString("locationId"))
    val isSearchable: Boolean get() = false

    /**
     * Backing list for the items observable; its indices are the positions used in item events and
     * selection updates.
     */
    private val itemList = ArrayList<LandscapeItem>()

    lateinit var categoryViewItem: CategoryViewItem
    private lateinit var args: ArgsBundle

    /**
     * Turns loading on. It is turned off when onItemsUpdated gets a usable list, or when the
     * action controller's busy flag changes.
     */
    private fun loadItems() {
        Log2.logToOutputs(TAG, "loadItems")
        loading.value = true
        repository.loadItems()
    }

    override fun onDispose() {
        dispose()
    }

    fun onMove(itemIndex: Int) {
        actions.onMenuAction(itemIndex)
    }

    fun onPause() {
        actions.onDeleteConfirmed()
    }

    fun onResume() {
        actions.clearSelection()
    }

    /**
     * Also detaches the location listener that start adds last.
     */
    fun dispose() {
        actionsWrapper.dispose()
        repository.dispose()
        actions.dispose()
        itemDeselectedEvents.removeAll()
        categoryUpdateEvents.removeAll()
        itemUpdateEvents.removeAll()
        loading.dispose()
        items.dispose()
        surpriseIdEvents.removeAll()
        unlockedEvents.removeAll()
        itemSelectedEvents.removeAll()
        landscapeUpdates.removeAll()
        itemSelectEvents.removeAll()
        locationManager.onChange.unsubscribe(locationChangeListener)
    }

    /**
     * Only unlocked items are removed from the repository; others are ignored.
     */
    fun onItemSelect(item: LandscapeItem) {
        if(item.unlocked) {
            repository.removeItem(item)
        }
    }

    /**
     * action mode started - pass the click to the action mode controller
     * otherwise open item
     */
    fun onItemClick(position: Int, item: LandscapeItem) {
        Log2.logToOutputs(TAG, "onItemClick: $item")
        // Clicks on unlocked items are ignored.
        if (item.unlocked) {
            return
        }

        // Outside action mode the click becomes a navigation request with code 1, whose result
        // returns through onActivityResult to onOperationResult. Inside action mode the controller
        // handles the item at position.
        if (!actions.actionModeState.value.started) {
            val event = requests.NavigationRequest()
            event.requestCode = 1
            event.args = LandscapeBundleFactory.createBundle(locationId, isGeoLocation, item)
            itemSelectedEvents.fire(event)
            return
        }

        actions.onItemSelected(position, item)
    }

    /**
     * selection haven't started, - lets start it
     */
    fun onItemLongClick(index: Int, viewItem: LandscapeItem): Boolean {
        val actionModeState = actions.actionModeState.value
        // Starts action mode only for items that support it and only when it is not already on,
        // handing the controller a map from this category's id to the category first. Returning
        // true tells the caller the long click was consumed.
        if (viewItem.supportsActionMode && !actionModeState.started) {
            actions.setLandscapeCategoryViewItemMap(mapOf(categoryViewItem.id to categoryViewItem))
            actions.startActionMode(index, viewItem)
            return true
        }
        return false
    }

    /** The action mode's current state: whether it is on and which actions it offers. */
    fun actionState(): ActionModeState = actions.actionModeState.value

    /** Back leaves action mode, unpicking its items, when it is on (true: handled). */
    fun handleBack(): Boolean {
        if (!actions.actionModeState.value.started) return false
        actions.clearSelection()
        return true
    }

    fun onRetry() {
        actions.onDismiss()
    }

    fun start(args: ArgsBundle) {
        this.args = args
        // A missing "categoryItem" falls back to "[]" for the parser.
        categoryViewItem = CategoryViewItem.fromJsonString(args.getString("categoryItem", "[]"))
        Log2.logToOutputs(TAG, "startWithArgs: $title")
        // One listener serves both the controller's and the repository's item change events, so
        // both paths pass through onItemEvent's category filter.
        val listener = toEventListener<LandscapeActionItem> {
            onItemEvent(it)
        }

        actions.itemChangeEvent.addListener(listener)
        repository.itemChangedEvent.addListener(listener)

        repository.applyOrganizerParams(LocationState())
        repository.itemsState.add<MutableList<CategoryViewItem>?> { onItemsUpdated(checkNotNull(it)) }
        repository.onCategoryStateChanged = { onCategoryUpdated(it) }

        actions.actionModeState.addListener(toEventListener<Any?> { categoryUpdateEvents.fire(it) })
        actions.busy.add<Boolean> { loading.value = it }
        // The code is remapped on the object returned by copy(): 1 becomes 2, so the share result
        // reaches onRetry through onActivityResult; any other code throws.
        actions.shareRequest.add<requests.NavigationRequest> {
            val event = it.copy()
            event.requestCode = mapRequestCode(event.requestCode)
            itemSelectedEvents.fire(event)
        }
        actions.deleteRequest.listen { landscapeUpdates.fire(it) }
        actions.deletedEvent.listen { itemsLoadedEvents.fire(it) }
        // The controller asks the repository whether an item may be deleted.
        actions.onDeleteItemCallback = { repository.isEditableItem(it) }

        actionsWrapper.navigationEvent.listen { itemSelectedEvents.fire(it) }
        actionsWrapper.saveEvent.add<app.pritavan.LandscapeEditorResult> { onLandscapeEditResult(it.landscapeId) }

        // Items already carried in the arguments are shown at once without a repository load; only
        // an empty category triggers loadItems.
        if (categoryViewItem.items.isEmpty()) {
            loadItems()
        } else {
            Log2.logToOutputs(TAG, "onItemsUpdated: count=" + categoryViewItem.items.size)
            loading.value = false
            // fill in missing landscape info
            for (item in categoryViewItem.items) {
                // Items lacking landscape info get it from LandscapeInfoCollection when it has an
                // entry; the others keep null.
                if (item.landscapeInfo == null) {
                    val info = LandscapeInfoCollection.getOrNull(item.landscapeId)
                    if (info != null) {
                        item.landscapeInfo = info
                    }
                }
            }
            itemList.addAll(categoryViewItem.items)
            items.value = itemList
        }

        locationManager.onChange.add(locationChangeListener)
    }

    private fun clearSelection() {
        // Unmarks the first selected item and publishes its index so that row can update; with
        // nothing selected it does nothing.
        val oldIndex = itemList.indexOfFirst { it.isSelected }
        if(oldIndex != -1) {
            val items = itemList[oldIndex]
            items.isSelected = false
            itemUpdateEvents.fire(LandscapeActionItem.create(oldIndex, items))
        }
    }

    private fun selectItem(item: LandscapeItem) {
        clearSelection()
        // Matches by landscapeId, so an item parsed from an activity result still finds its list
        // entry. The entry is marked, but the event carries the item passed in. The landscapeId
        // must be in itemList, since index -1 would make the indexing throw.
        val newIndex = itemList.indexOfFirst { it.landscapeId == item.landscapeId }
        itemList[newIndex].isSelected = true
        itemUpdateEvents.fire(LandscapeActionItem.create(newIndex, item))
    }

    private fun onItemsUpdated(list: List<CategoryViewItem>) {
        Log2.logToOutputs(TAG, "onItemsUpdated: count=" + list.size)
        if (list.isEmpty()) {
            loading.value = false
            return
        }

        // If this category is missing while the repository is still loading the showcase, the
        // model waits for a later update; if it is missing otherwise, checkNotNull throws.
        val item = list.firstOrNull { it.id == categoryViewItem.id}
        if(item == null && repository.isShowcaseLoading()) {
            return
        }


        // Stub categories are skipped, and loading stays on until real content arrives.
        if(checkNotNull(item).stub) {
            return
        }

        // items.value is itemList, so an update with equal contents changes nothing.
        if(items.value == item.items) {
            return
        }

        item.items = item.items

        loading.value = false
        // categoryViewItem becomes the repository's instance, but title keeps the value cached by
        // locationIdLazy.
        categoryViewItem = item
        itemList.clear()
        itemList.addAll(item.items)
        // list should be replaced
        items.value = itemList
    }

    private fun onItemEvent(event: LandscapeActionItem) {
        // Events whose landscapeId differs from this category's id are dropped.
        if (event.landscapeId != categoryViewItem.id) {
            return
        }
        // For replacing events, id is the row index: e.g. id 3 overwrites itemList[3]. itemList is
        // then assigned back to the category's items.
        if (event.replace) {
            itemList[event.id] = event.item as LandscapeItem
        }
        categoryViewItem.items = itemList
        itemUpdateEvents.fire(event)
    }

    private fun onOperationResult(result: IntentHolder) {
        // A change in the free state empties the list and reloads before the result itself is
        // handled; this is the only caller of resetItems.
        if (updateLicenseState()) {
            resetItems()
        }
        val actionCode = result.actionCode
        // Codes 11 and 12 end handling. Code 12 ends only after the "item" argument has been found
        // and parsed, and a result without "item" also stops here.
        if (actionCode == 11) {
            return
        }
        val info = result.getArgs().getString("item") ?: return
        val item = LandscapeItem.fromJsonString(info)
        if (actionCode == 12) {
            return
        }

        // Code 14 requires a "surprise_id" argument and only forwards it; no item is selected.
        if (actionCode == 14) {
            val surpriseId = checkNotNull(result.getArgs().getString("surprise_id"))
            surpriseIdEvents.fire(surpriseId)
            return
        }

        // A result flagged "landscape_unlocked" is reported through unlockedEvents instead of
        // selecting the item.
        val unlocked = result.getArgs().getBooleanOrDefault("landscape_unlocked", false)
        if (unlocked) {
            unlockedEvents.fire(item)
            return
        }
        // Any other result marks the returned item as selected and then announces it.
        selectItem(item)

        itemDeselectedEvents.fire(item)
    }

    private fun onLandscapeEditResult(landscapeId: String?) {
        Log2.logToOutputs(TAG, "onLandscapeEditResult $landscapeId")
        // With a null id nothing is reloaded.
        landscapeId ?: return
        loading.value = true

        // Registered before loadItems, so the next items value, expected from that reload, is
        // searched for the edited landscape. A match fires itemSelectEvents; no match fires
        // nothing.
        items.addOnce<List<LandscapeItem>?> { list ->
            list?.let {
                val item = it.firstOrNull { item -> item.landscapeId == landscapeId }
               item?.let { itemSelectEvents.fire(it) }
            }
        }

        loadItems()
    }

    /**
     * license state changed, reload items from scratch
     */
    private fun resetItems() {
        items.value = emptyList()
        loadItems()
    }

    /**
     * @return true if free state is different from previous
     */
    private fun updateLicenseState(): Boolean {
        // Example: cached isFree is true and the manager now says false. notChanged is false, the
        // cache becomes false and the method returns true; a second call then returns false.
        val notChanged = isFree == YoModel.licenseManager.isFree()
        if (!notChanged) {
            this.isFree = YoModel.licenseManager.isFree()
        }
        return !notChanged
    }

    /**
     * re-applies the repository items unless the category state is already loaded
     */
    private fun onCategoryUpdated(state: LandscapeCategoryState) {
        Log2.logToOutputs(TAG, "onCategoryUpdated:")
        if (state.loaded) {
            return
        }
        // itemsState.value must be non-null here, otherwise checkNotNull throws.
        onItemsUpdated(checkNotNull(repository.itemsState.value))
    }

    private fun mapRequestCode(requestCode: Int) =
        when (requestCode) {
            // Share requests must arrive with code 1, which maps to 2; any other code throws.
            1 -> 2
            else -> throw Error("Unexpected code $requestCode")
        }

    val isGeoLocation: Boolean
        get() = args.getBoolean("isGeoLocation")

    fun onActivityResult(result: IntentHolder) {
        // Code 1 comes from item navigation and goes to onOperationResult. Code 2 comes from
        // remapped share requests and dismisses through the action controller. Any other code
        // throws.
        when(result.requestCode) {
            1 -> onOperationResult(result)
            2 -> onRetry()
            else -> throw Error("Unknown request code " + result.requestCode)
        }
    }

    companion object {
		private const val TAG = "PritaVan::CategoryItemsViewModel"
    }
}
