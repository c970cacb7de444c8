/*
 * Keeps the in-memory list of recently used landscapes, backed by a lazily created provider, and
 * tells listeners through changeEvent when a row is removed or replaced. The category built by
 * transform is an empty stub; resetCategoryItems later fills it with a copy of recentItems, so
 * loadInfoAndViewItems has to run first for that copy to hold anything. Deletion runs in a task
 * whose finish listener updates the list, fires the removal event and then calls the caller back.
 */
package app.landscape.author

import params.LandscapeOrganizerParams
import app.core.Clock
import app.core.Log2
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeActionItem
import app.pritavan.LandscapeItem
import app.telemetry.CrashReporting
import app.util2.AppInitializer
import i18n.Strings
import landscape.repo.LandscapeRepository
import landscape.repo.LandscapeProviderFactory
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.task.ResultTask

object ImportedLandscapeRepository: LandscapeRepository2 {

    /**
     * Must be assigned before loadInfoAndViewItems or the replaceItem callback runs, because
     * prepareItem reads the selected landscape id from it. Reading it while unset throws.
     */
    lateinit var organizerParams: LandscapeOrganizerParams

    class DeleteLandscapeTask(private val landscapeItem: LandscapeItem) : ResultTask<Boolean>() {
        var deleted = false

        override fun doRun() {
            // Runs inside the task. The finish listener later reads back whatever the provider
            // reported here.
            this.deleted = cache.deleteLandscape(landscapeItem)
        }

        override val result: Boolean
            get() = deleted
    }

    /**
     * The provider is created on first access to cache, so it is not built until a method here
     * needs it.
     */
    private val cacheProvider = lazy { LandscapeProviderFactory.create("recent") }
    private val cache: LandscapeRepository
        get() = cacheProvider.value

    val recentItems = mutableListOf<LandscapeItem>()

    val changeEvent = EventDispatcher()

    fun canDelete(item: LandscapeItem): Boolean {
        return cache.deleteLandscape(item)
    }

    fun deleteLandscape(landscapeItem: LandscapeItem, callback: (deleted: Boolean) -> Unit) {
        AppInitializer.flushLogs()
        // Taken before the task starts, so the removal event carries the position the row had
        // before it was deleted. The value is -1 when the item is not in the list.
        val index = recentItems.indexOf(landscapeItem)
        val task = DeleteLandscapeTask(landscapeItem)
        task.onFinishSignal.listen {
            val deleted = task.result
            Log2.logToOutputs("ImportedLandscapeRepository", "deleteLandscape: $landscapeItem deleted $deleted")
            if (deleted) {
                recentItems.remove(landscapeItem)
                changeEvent.fire(
                    LandscapeActionItem.ofRemoved(
                        index,
                        landscapeItem
                    )
                )
            }
            // Called whether or not the delete succeeded. On failure the list is untouched and no
            // event fires.
            callback.invoke(deleted)
        }
        task.start()
    }

    override fun transform(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val recent = CategoryViewItem("recent", Strings.translate("Recent"))
        // Left empty and marked as a stub; its rows are supplied later by resetCategoryItems.
        recent.items.clear()
        recent.stub = true
        list.add(recent)

        return list
    }

    fun resetCategoryItems(categoryViewItem: CategoryViewItem) {
        categoryViewItem.stub = false
        // A copy, so later changes to recentItems do not reach the category until it is reset
        // again.
        categoryViewItem.items = ArrayList(recentItems)
    }

    /** Drops the item from the list; its files are left alone. */
    fun removeItem(item: LandscapeItem) {
        recentItems.remove(item)
    }

    fun getItemList(): List<LandscapeItem> {
        // Returns the live list itself, so callers see later loads, removals and replacements.
        return recentItems
    }

    fun hasLandscape(landscapeId: String): Boolean {
        return cache.containsLandscape(landscapeId)
    }

    /**
     * Loads the items from the provider and replaces [recentItems] with them.
     */
    fun loadInfoAndViewItems(): List<LandscapeItem> {
        val start = Clock.currentTimeMs()
        val items = mutableListOf<LandscapeItem>()
        items.addAll(cache.loadItems())
        for (item in items) {
            prepareItem(item)
        }
        // The list is cleared only after every item has been loaded and prepared. If the provider
        // throws, the old contents stay in place.
        recentItems.clear()
        recentItems.addAll(items)
        CrashReporting.setIntKey("recentLandscapesCount", items.size)
        Log2.logToOutputs("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with ${items.size} items in ${Clock.currentTimeMs() - start} ms")
        return items
    }

    private fun prepareItem(item: LandscapeItem) {
        item.supportsActionMode = true
        item.showComments = false
        item.isSelected = item.landscapeId == organizerParams.selectedLandscapeId
    }

    fun replaceItem(item: LandscapeItem) {
        val index = recentItems.indexOfFirst { it.landscapeId == item.landscapeId }
        // Items not currently in the list are ignored: no info is loaded and no event fires.
        if (index < 0) return
        cache.loadItemInfoAsync(item) {
            // The index is looked up again, since the list may have changed meanwhile; the item
            // handed back by the provider is stored, not the argument.
            val currentIndex = recentItems.indexOfFirst { c -> c.landscapeId == item.landscapeId }
            if (currentIndex >= 0) {
                recentItems[currentIndex] = it
                prepareItem(it)
                changeEvent.fire(LandscapeActionItem(currentIndex, it, false, false))
            }
        }
    }

}
