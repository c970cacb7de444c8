/*
 * Runs a multi-select action mode over landscape items grouped by category. Picking items fills
 * selectedItems, flips each item's isSelected flag, works out which menu actions apply and
 * publishes the result through actionModeState. For a delete, showDeleteConfirmation sets
 * deleteRequest, and onDeleteConfirmed runs onDeleteItemCallback for each item in a CoroutineTask.
 * Then removeItems sends row updates through itemChangeEvent, ends action mode and fires
 * deletedEvent. setLandscapeCategoryViewItemMap, onDeleteItemCallback and onCategoryStateChanged
 * must be set before a delete runs, because category lookups use checkNotNull and the callbacks
 * are lateinit.
 */
package pritavan

import android.view.KeyEvent
import app.pritavan.ActionModeState
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeActionItem
import app.pritavan.LandscapeCategoryState
import app.pritavan.LandscapeItem
import app.util2.AppInitializer
import app.util2.ArgsBundle
import app.core.Clock
import app.core.Log2
import i18n.Strings
import uistate.DialogRequest as ConfirmDialogRequest
import requests.NavigationRequest
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

class ActionModeController {
    /**
     * removeItems calls this only when a deleted item's landscapeId equals pendingId, passing that
     * item's category id with loading set to true.
     */
    lateinit var onCategoryStateChanged: (LandscapeCategoryState) -> Unit
    /**
     * Dispatched once per delete run with the list of deleted items, and only when that list is
     * not empty.
     */
    val deletedEvent = EventDispatcher()
    /**
     * Carries LandscapeActionItem updates (changed or removed, with the item's index inside its
     * category) so a list can refresh single rows.
     */
    var itemChangeEvent = EventDispatcher()
    var pendingId: String? = null
    /**
     * Picked items in the order they were picked: startActionMode resets the list to one item,
     * onItemSelected toggles items and clearSelection empties it; the delete task's doRun also
     * reads it.
     */
    private val selectedItems = ArrayList<LandscapeItem>()
    /**
     * Keyed by categoryId; any lookup of a selected item's category that is missing here throws
     * IllegalStateException through checkNotNull.
     */
    private var categoryMap = mapOf<String, CategoryViewItem>()

    /**
     * Replaced with ActionModeState(false) whenever action mode ends.
     */
    val actionModeState = ObservableValue(ActionModeState(false))
    val deleteRequest = ObservableValue<ConfirmDialogRequest?>(null)
    /**
     * Set to true by share and delete; only removeItems and onDismiss set it back to false.
     */
    val busy = ObservableValue(false)
    val shareRequest = EventDispatcher()

    /**
     * Delete item callback.
     * Returns true when deleted successfully, false otherwise
     */
    lateinit var onDeleteItemCallback: (LandscapeItem) -> Boolean

    /**
     * Non-null only while a delete task runs; onDeleteConfirmed checks it to forbid overlapping
     * runs, and doFinish or dispose clears it.
     */
    private var deleteJob: Task2? = null

    /**
     * Invoked with the state after its menu actions were updated
     */
    private var actionModeCallback: ((ActionModeState) -> Unit)? = null

    /**
     * Runs from the delete task's doFinish. Items that were not deleted are deselected and redrawn
     * at their current index. For each deleted item, the index is read before removal, so the
     * removed update points at the row it held; for example, an item at index 2 yields removed(2,
     * item) and the list then shrinks.
     */
    private fun removeItems(notDeletedItems: List<LandscapeItem>, deletedItems: List<LandscapeItem>) {
        busy.value = false
        for (item in notDeletedItems) {
            item.isSelected = false
            val categoryId = item.categoryId
            val category = checkNotNull(categoryMap[categoryId])
            val index = category.items.indexOf(item)
            val deliminatorUpdate = LandscapeActionItem.changed(index, item)
            itemChangeEvent.dispatch(deliminatorUpdate)
        }

        for (item in deletedItems) {
            val categoryId = item.categoryId
            val category = checkNotNull(categoryMap[categoryId])
            item.isSelected = false
            val index = category.items.indexOf(item)
            val removeUpdate = LandscapeActionItem.removed(index, item)
            category.items.remove(item)
            itemChangeEvent.dispatch(removeUpdate)
            // A deleted item may also appear in the "native" category as a linked entry with the
            // same landscapeId; the first such entry is removed and announced as well, so both
            // lists stay in step.
            val nativeItems = categoryMap["native"]
            if (nativeItems != null) {
                val nativeIndex = nativeItems.items.indexOfFirst { it.isLinked && it.landscapeId == item.landscapeId }
                if (nativeIndex != -1) {
                    val nativeItem = nativeItems.items[nativeIndex]
                    val nativeUpdate = LandscapeActionItem.removed(nativeIndex, nativeItem)
                    nativeItems.items.removeAt(nativeIndex)
                    itemChangeEvent.dispatch(nativeUpdate)
                }
            }
            if (item.landscapeId == pendingId) onCategoryStateChanged(LandscapeCategoryState(category.id).apply { loading = true })
        }

        // Action mode ends before deletedEvent fires, so listeners of that event already see the
        // mode closed.
        exitActionMode()
        if (deletedItems.isNotEmpty()) {
            deletedEvent.dispatch(deletedItems)
        }
    }

    /**
     * Calls onDeleteItemCallback for each selected item in order and sorts the item by the Boolean
     * it returns; for example, results true, false, true for a, b, c give deleted [a, c] and
     * notDeleted [b]. It must run on a worker thread, which is asserted.
     */
    private fun partitionPickedItems(deletedItems: MutableList<LandscapeItem>, notDeletedItems: MutableList<LandscapeItem>) {
        AppInitializer.assertWorkerThread()
        for (item in selectedItems) {
            val deleted = onDeleteItemCallback(item)
            Log2.info("ActionModeController", "deletePickedItems " + item.landscapeId + " deleted " + deleted)
            if (deleted) {
                deletedItems.add(item)
            } else {
                notDeletedItems.add(item)
            }
        }
    }

    /**
     * Does nothing while action mode is not started; otherwise any keyCode other than 1 ends it.
     */
    private fun exitIfNeeded(keyCode: Int) {
        if (!actionModeState.value.started) return
        if (keyCode != 1) {
            exitActionMode()
        }
    }

    private fun showDeleteConfirmation() {
        Log2.info("ActionModeController", "onDeleteItemClick")
        // More than one item gets the plural prompt, and one item gets a prompt with its name; an
        // empty selection would make selectedItems[0] throw.
        val message = if (selectedItems.size > 1) {
            Strings.translate("Delete landscapes?")
        } else {
            Strings.translateFormat("Delete landscape \"{0}\"?", selectedItems[0].name)
        }
        deleteRequest.value = ConfirmDialogRequest(true).apply {
            this.message = message
        }
    }

    private fun shareSelectedItem() {
        Log2.info("ActionModeController", "onShareItemClick")
        busy.value = true
        val request = NavigationRequest()
        request.type = 1
        // Only the first selected item is shared, and its landscapeInfo must be non-null or
        // checkNotNull throws.
        val item = checkNotNull(selectedItems[0].landscapeInfo)
        request.args = ArgsBundle().apply { putString("landscapeId", item.id) }
        shareRequest.dispatch(request)
    }

    /**
     * Edits the given state in place: DELETE is added whenever something is selected, and 16 only
     * for exactly one item when YoModel.isShareAvailable is true. A multi-item selection unsets
     * 268435456, 1 and 16, and a selection whose first item is not in "author" unsets 268435456
     * and 1. Because onItemSelected reuses the same state, going from one item to two removes 16
     * that was added earlier.
     */
    private fun updateMenuActions(state: ActionModeState) {
        val selection = selectedItems
        val isUserLandscape = selection.isNotEmpty() && selection[0].categoryId == "author"
        if (selection.isNotEmpty()) {
            state.addAction(DELETE)
        }

        if (selection.size == 1) {
            if (YoModel.isShareAvailable) state.addAction(16)
        } else {
            state.actions.unset(268435456)
            state.actions.unset(1)
            state.actions.unset(16)
        }

        if (!isUserLandscape) {
            state.actions.unset(268435456)
            state.actions.unset(1)
        }
        actionModeCallback?.let { it(state) }
    }

    /**
     * Drops the running task's finish listeners and its reference, and removes listeners from
     * every dispatcher and observable; the selection and categoryMap are kept.
     */
    fun dispose() {
        deleteJob?.let {
            it.onFinishSignal.removeAll()
            deleteJob = null
        }
        itemChangeEvent.removeAll()
        busy.removeAll()
        actionModeState.removeAll()
        shareRequest.removeAll()
        deleteRequest.removeAll()
        deletedEvent.removeAll()
    }

    fun exitActionMode() {
        Log2.info("ActionModeController", "exitActionMode")
        actionModeState.value = ActionModeState(false)
    }

    /**
     * Only 16 (share) and DELETE are accepted; any other value throws Error.
     */
    fun onMenuAction(action: Int) {
        when (action) {
            16 -> shareSelectedItem()
            DELETE -> showDeleteConfirmation()
            else -> throw Error("Unexpected action")
        }
    }

    /**
     * Handles item selection in action mode.
     */
    fun onItemSelected(index: Int, item: LandscapeItem) {
        // Items that cannot be selected are ignored entirely, with no toggle and no change event.
        if (!item.isSelectable) {
            return
        }
        item.isSelected = !item.isSelected
        if (item.isSelected) {
            selectedItems.add(item)
        } else {
            selectedItems.remove(item)
        }
        Log2.info("ActionModeController", "onActionModeSelectItem: picked ${selectedItems.size}")
        if (selectedItems.isNotEmpty()) {
            // The existing state object is updated and assigned back, so observers are notified
            // with the same instance.
            val state = checkNotNull(actionModeState.value)
            updateMenuActions(state)
            state.let {
                actionModeState.value = it
            }
        }

        itemChangeEvent.dispatch(LandscapeActionItem.changed(index, item))

        // An empty selection ends action mode; a non-empty one also ends it when updateMenuActions
        // left no action set.
        if (selectedItems.isEmpty()) {
            actionModeState.value = ActionModeState(false)
        } else {
            if (!actionModeState.value.actions.hasAny()) {
                exitActionMode()
            }
        }
    }

    /**
     * Precondition: no delete is running, otherwise check throws IllegalStateException. doRun
     * splits the selection into deleted and kept items, and doFinish passes both lists to
     * removeItems.
     */
    fun onDeleteConfirmed() {
        Log2.info("ActionModeController", "onDeleteConfirmed")
        busy.value = true
        check(deleteJob == null)
        val dispatcher = Clock.dispatcher
        val task = object : CoroutineTask(dispatcher) {

            // Written by doRun and read by doFinish, which throws through checkNotNull if doRun
            // did not fill them.
            private var deletedItems: MutableList<LandscapeItem>? = null
            private var notDeletedItems: MutableList<LandscapeItem>? = null

            override fun doRun() {
                Log2.info("ActionModeController", "doRun: delete ${selectedItems.size} items")
                val deletedItems = ArrayList<LandscapeItem>(selectedItems.size)
                val notDeleted = ArrayList<LandscapeItem>()
                partitionPickedItems(deletedItems, notDeleted)
                this.deletedItems = deletedItems
                this.notDeletedItems = notDeleted
            }

            override fun doFinish(event: TaskEvent) {
                removeItems(checkNotNull(notDeletedItems), checkNotNull(deletedItems))

                deleteJob = null
            }
        }
        task.start()
        deleteJob = task
    }

    /**
     * Deselects every picked item, sends a change event only for items still found in their
     * category (index above -1), then empties the selection and ends action mode.
     */
    fun clearSelection() {
        for (item in selectedItems) {
            item.isSelected = false
            val category = checkNotNull(categoryMap[item.categoryId])
            val index = category.items.indexOf(item)
            if (index > -1) {
                itemChangeEvent.dispatch(LandscapeActionItem.changed(index, item))
            }
        }
        selectedItems.clear()
        actionModeState.value = ActionModeState(false)
    }

    /**
     * Clears busy and ends action mode but leaves selectedItems and item flags untouched.
     */
    fun onDismiss() {
        busy.value = false
        actionModeState.value = ActionModeState(false)
    }

    fun exitActionModeOnBack() {
        exitIfNeeded(KeyEvent.KEYCODE_BACK)
    }

    /**
     * Replaces any earlier selection with this single item and publishes a new started state whose
     * actions were computed for one item.
     */
    fun startActionMode(index: Int, viewItem: LandscapeItem) {
        selectedItems.clear()
        viewItem.isSelected = true
        selectedItems.add(viewItem)
        Log2.info("ActionModeController", "onStartActionMode: picked $viewItem")
        val state = ActionModeState(true)
        updateMenuActions(state)
        state.let {
            actionModeState.value = it
        }

        itemChangeEvent.dispatch(LandscapeActionItem.changed(index, viewItem))
    }

    /**
     * Must be set before removeItems or clearSelection run, since both look categories up by id.
     */
    fun setLandscapeCategoryViewItemMap(landscapeCategoryViewItemMap: Map<String, CategoryViewItem>) {
        categoryMap = landscapeCategoryViewItemMap
    }

    companion object {
        const val DELETE = 4096
    }
}
