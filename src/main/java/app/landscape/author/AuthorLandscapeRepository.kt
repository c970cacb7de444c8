/*
 * Keeps an in-memory cache of landscape items read from a lazily created storage repository and
 * turns it into category view items for a list screen. getStorage creates the storage on first
 * use, and a major-change event from LandscapeStorageNotifier drops it so the next call builds a
 * new one. loadItems refills the cache from storage. deleteLandscape and replaceItem change the
 * cache asynchronously and then dispatch a LandscapeActionItem on landscapeChanged that carries
 * the item's list position. The settings given to setSettings decide which item is selected and
 * which category flags are set.
 */
package app.landscape.author

import params.LandscapeOrganizerParams as Avenue
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeActionItem
import app.pritavan.LandscapeItem
import app.pritavan.LandscapeItemFactory
import app.sdk.SdkDeprecationBanner
import app.util2.AppInitializer
import app.telemetry.CrashReporting
import i18n.Strings
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import landscape.repo.FileLandscapeRepository
import landscape.repo.LandscapeRepository
import landscape.repo.LandscapeProviderFactory as LandscapeRepositoryFactory
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.task.ResultTask as Task
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier

object AuthorLandscapeRepository: LandscapeRepository2 {

    /**
     * Listeners receive LandscapeActionItem delete and replace events, each carrying an index into
     * items; these are dispatched from the task-finish and async-load callbacks below.
     */
    val landscapeChanged = EventDispatcher()

    /**
     * Id lookup for findItem; registerItem fills it, and a later item with the same id overwrites
     * the earlier entry.
     */
    private val itemsById = HashMap<String, LandscapeItem>()
    /**
     * Ordered list behind fillCategory and the event indices; loadItems replaces its whole
     * content, while delete and replace change single entries.
     */
    private val items = mutableListOf<LandscapeItem>()

    private var settings = Avenue()

    /**
     * Null until the first getStorage call, and null again after each major-change event.
     */
    private var storage: LandscapeRepository? = null

    /**
     * Runs the deletion through whatever storage getStorage returns when the task runs; result
     * stays false until doRun has finished.
     */
    class DeleteTask(private val item: LandscapeItem): Task<Boolean>() {

        override var result: Boolean = false

        override fun doRun() {
            result = AuthorLandscapeRepository.getStorage().deleteLandscape(item)
        }
    }

    init {
        // Only the storage is dropped here; cached items and itemsById stay as they are until the
        // next loadItems.
        LandscapeStorageNotifier.INSTANCE.onMajorChange.addEventListener<Any?> {
            Log2.info("AuthorLandscapeRepository", "loadInfoAndViewItems: onMajorChange")
            storage = null
        }
    }

    private fun getStorage(): LandscapeRepository {
        if (storage == null) {
            storage = LandscapeRepositoryFactory.create("author")
        }
        return storage!!
    }

    /**
     * checkNotNull throws IllegalStateException if selectedLandscapeId is null or has no info.
     * transform calls this only after hasManifest has confirmed both. The list holds one item
     * built from that info, followed by two factory items with ids "0" and "1".
     */
    private fun buildAuthorCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", Strings.get("My landscapes"))
        category.selected = true
        category.showAdd = false
        category.showRestore = false
        category.showMore = false
        category.items = ArrayList<LandscapeItem>()
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(checkNotNull(settings.selectedLandscapeId)))
        category.items.add(FileLandscapeRepository.createItem("author", info))
        for (i in 0 until 2) {
            category.items.add(LandscapeItemFactory.create("author", i.toString()))
        }
        return category
    }

    private fun buildCreateCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", Strings.get("My landscapes"))
        category.selected = true
        category.showAdd = true
        category.showRestore = true
        category.showMore = false
        category.showLink = false
        return category
    }

    /**
     * Marked as a stub; no items list or show flags are set.
     */
    private fun buildNoStorageCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", Strings.get("My landscapes"))
        category.stub = true
        return category
    }

    /**
     * Returns false for a null id, an id the storage does not contain, an id with no info, or info
     * without a manifest.
     */
    private fun hasManifest(landscapeId: String?): Boolean {
        if (landscapeId == null) return false
        if (!isAvailable(landscapeId)) return false
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        return info?.hasManifest ?: false
    }

    private fun registerItem(item: LandscapeItem) {
        // A listed item whose manifest is not read yet is read when its cell shows (loadItem).
        item.setLoading(!item.isLoaded)
        item.isDeletable = true
        item.isHidden = !item.available
        // When DebugFlags.checkTitles is off, every item is left invalid, whatever its title.
        item.valid = DebugFlags.checkTitles && !item.title.isNullOrEmpty()
        // Selection is compared against the settings at registration time; a later setSettings
        // does not update items that are already registered.
        item.isSelected = item.id == settings.selectedLandscapeId
        itemsById.put(item.id, item)
    }

    /**
     * Appends exactly one category to the given list and returns that same list. Storage readiness
     * is checked first, so hasManifest is consulted only when storage is ready.
     */
    override fun transform(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val hasPermissions = getStorage().isReady()
        Log2.info("AuthorLandscapeRepository", "composeItemList: hasStoragePermissions=${hasPermissions}")
        val category = when {
            !hasPermissions -> buildCreateCategory()
            hasManifest(settings.selectedLandscapeId) -> buildAuthorCategory()
            else -> buildNoStorageCategory()
        }
        list.add(category)
        return list
    }

    fun canDelete(item: LandscapeItem): Boolean {
        return getStorage().deleteLandscape(item)
    }

    /**
     * Deletes the landscape in a background task and reports the result to [callback].
     */
    fun deleteLandscape(landscapeItem: LandscapeItem, callback: (Boolean) -> Unit) {
        AppInitializer.ensureInitialized()
        // The position is taken before the task starts and is the one sent in the delete event; it
        // is -1 if the item is not in items.
        val index = items.indexOf(landscapeItem)
        val task = DeleteTask(landscapeItem)
        task.onFinishSignal.addEventListener<Any?> {
            val result = task.result
            Log2.info("AuthorLandscapeRepository", "deleteLandscape: ${landscapeItem} deleted ${result}")
            // On failure the cache is left untouched and no event is sent, but the callback still
            // receives false.
            if (result) {
                itemsById.remove(landscapeItem.id)
                items.remove(landscapeItem)
                landscapeChanged.dispatchEvent(LandscapeActionItem.delete(index, landscapeItem))
            }
            callback(result)
        }
        task.start()
    }

    fun fillCategory(categoryViewItem: CategoryViewItem) {
        categoryViewItem.selected = true
        categoryViewItem.stub = false
        // The category gets a copy, so later changes to items do not alter its list.
        categoryViewItem.items = ArrayList(items)
        categoryViewItem.showLink = items.isNotEmpty()
        categoryViewItem.showRestore = true
        categoryViewItem.showAdd = true
        if (settings.restricted) {
            categoryViewItem.showAdd = false
            categoryViewItem.showLink = false
            categoryViewItem.showRestore = false
        }
        // Restore is hidden when the deprecation banner is inactive and storage is ready.
        if (!SdkDeprecationBanner.isActive() && getStorage().isReady()) {
            categoryViewItem.showRestore = false
        }
        // Only marks the matching item; isSelected is not cleared on other items.
        if (settings.selectedLandscapeId != null) {
            val item = items.find { it.id == settings.selectedLandscapeId }
            item?.isSelected = true
        }
        // The final result: add is shown unless restricted, and restricted clears add, link and
        // restore.
        categoryViewItem.showAdd = true
        if (settings.restricted) {
            categoryViewItem.showAdd = false
            categoryViewItem.showLink = false
            categoryViewItem.showRestore = false
        }
    }

    /** Drops the item from the cache; its files are left alone. */
    fun removeItem(item: LandscapeItem) {
        // No landscapeChanged event is dispatched here, unlike in deleteLandscape.
        itemsById.remove(item.id)
        items.remove(item)
    }

    fun findItem(landscapeId: String): LandscapeItem? {
        AppInitializer.ensureInitialized()
        // Returns null for any id that registerItem has not seen.
        return itemsById[landscapeId]
    }

    fun isAvailable(landscapeId: String): Boolean {
        return getStorage().containsLandscape(landscapeId)
    }

    fun loadItems(): List<LandscapeItem> {
        AppInitializer.ensureLoaded()
        val t1 = Clock.now()
        val repo = this
        val list = ArrayList<LandscapeItem>()
        // Each item is registered before items is replaced. itemsById is not cleared, so ids from
        // an earlier load stay findable.
        list.addAll(getStorage().loadItems())
        for (item in list) {
            repo.registerItem(item)
        }
        // The item count is attached to crash reports as an integer key.
        CrashReporting.setIntKey("authorLandscapesCount", list.size)
        repo.items.clear()
        repo.items.addAll(list)
        Log2.info("AuthorLandscapeRepository", "loadInfoAndViewItems: finished with ${list.size} items in ${Clock.now() - t1} ms")
        return list
    }

    fun replaceItem(item: LandscapeItem) {
        AppInitializer.ensureInitialized()
        val index = items.indexOfFirst { it.id == item.id }
        // Unknown ids are ignored. The index is looked up again in the async callback, since the
        // list may have changed since.
        if (index < 0) return
        // The freshly loaded item takes the place of the old entry and is registered again, which
        // refreshes its flags and its itemsById entry.
        getStorage().loadItemInfoAsync(item) {
            val currentIndex = items.indexOfFirst { c -> c.id == item.id }
            if (currentIndex >= 0) {
                items[currentIndex] = it
                registerItem(it)
                landscapeChanged.dispatchEvent(LandscapeActionItem.replace(currentIndex, it))
            }
        }
    }

    fun setSettings(settings: Avenue) {
        // Affects registerItem, transform, hasManifest, buildAuthorCategory and fillCategory from
        // their next call on.
        this.settings = settings
    }

}
