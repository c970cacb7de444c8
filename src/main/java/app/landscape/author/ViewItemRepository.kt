/*
 * Builds and keeps the list of landscape categories for an organizer screen from several
 * repositories registered under string keys. The constructor registers the repositories and fixes
 * the category order. applyOrganizerParams must then supply the params before loadItems runs.
 * loadItems lets each ordered repository transform the growing list, indexes the categories by id,
 * starts reloads for stub categories and publishes the result through itemsState. Showcase state
 * is merged in by showcaseListener, and item changes from the native, author and imported
 * repositories are re-fired on itemChangedEvent. Reload tasks edit categoriesById and the
 * published list in place, then report through onCategoryStateChanged, which must be assigned
 * before any reload finishes.
 */
package app.landscape.author

import params.LandscapeOrganizerParams as LocationState
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.flags.AppBuildInfo
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeActionItem
import app.pritavan.LandscapeCategoryState
import app.pritavan.LandscapeItem
import app.telemetry.CrashReporting
import app.util2.AppInitializer
import i18n.Strings
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import di.StationsState
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

class ViewItemRepository(clientTag: String) {
    /**
     * The published category list. It stays null until loadItems or a showcase merge first sets
     * it, and showcaseListener, reloadCategoryItems and ensureRecentCategory treat null as
     * "nothing published yet".
     */
    val itemsState = ObservableValue<MutableList<CategoryViewItem>?>(null)
    /**
     * Skips states that are still loading. Once a list has been published, an empty showcase
     * result is ignored, so it never clears the server categories already shown.
     */
    private val showcaseListener = listener@{ state: StationsState ->
        if (state.isLoading) return@listener
        val categories = (state.data as List<CategoryViewItem>?) ?: emptyList()
        if (categories.isEmpty() && itemsState.value != null) {
            // had categories, don't update
            return@listener
        }
        mergeCategories(categories)
    }
    /**
     * authorListener and recentListener do the same two steps: they first re-fire the change
     * against the native category, then apply it to the item's own category and fire it as is.
     */
    private val authorListener =
        { item: LandscapeActionItem ->
            handleNativeItemChange(item)
            handleItemChange(item)
        }
    private val recentListener =
        { item: LandscapeActionItem ->
            handleNativeItemChange(item)
            handleItemChange(item)
        }
    private val nativeListener = { item: LandscapeActionItem ->
        itemChangedEvent.fire(item)
    }

    /**
     * Called by reloadRandomCategory and by each reload task's doFinish; reading it before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    lateinit var onCategoryStateChanged: (LandscapeCategoryState) -> Unit
    private val categoriesById = HashMap<String, CategoryViewItem>()
    /**
     * A read-only view of categoriesById itself, so later writes to the map show through it.
     */
    val categoriesMap: Map<String, CategoryViewItem> get() = categoriesById
    private lateinit var pritaVanParams: LocationState
    /**
     * Holds every registered repository, while categoryOrder holds only the keys registered with
     * atOrderPosition true plus "create_landscape". loadItems walks categoryOrder, so a repository
     * left out of the order is still reachable by key but never transforms the list.
     */
    private val repositoriesByKey: MutableMap<String, LandscapeRepository2> = HashMap()
    private val categoryOrder = ArrayList<String>()

    init {
        AppInitializer.flushLogs()
        AppBuildInfo.isDevMode()
        val nativeRepository = NativeLandscapeRepository()
        registerCategory("native", nativeRepository, true)
        nativeRepository.changeEvent.add(nativeListener)
        // "create_landscape" has no repository, so loadItems inserts the lazy placeholder category
        // at this position unless hideSpecialCategories is set.
        if (!AppBuildInfo.isDevMode() && YoModel.isAuthorLandscapesSupported) {
            categoryOrder.add("create_landscape")
        }
        // In dev mode "random" stays registered, so getRandomItem and reloadRandomCategory can
        // still reach it, but it takes no place in the order.
        registerCategory("random", RandomLandscapeRepository(), !AppBuildInfo.isDevMode())
        registerCategory("near", NearbyLandscapeRepository(), true)
        registerCategory(
            "author",
            AuthorLandscapeRepository,
            !AppBuildInfo.isDevMode() && YoModel.isAuthorLandscapesSupported
        )
        AuthorLandscapeRepository.landscapeChanged.add(authorListener)
        registerCategory(
            "recent",
            ImportedLandscapeRepository,
            !AppBuildInfo.isDevMode() && YoModel.isAuthorLandscapesSupported
        )
        ImportedLandscapeRepository.changeEvent.add(recentListener)
        val showcaseRepository = ShowcaseViewItemRepository()
        registerCategory("showcaseRepo", showcaseRepository, true)
        showcaseRepository.getState().observe(showcaseListener)
    }

    /**
     * Keeps the old categories that are neither server categories nor "banner", in their current
     * order, and appends the incoming ones after them. Example: old [native, near, srvA, banner]
     * plus incoming [srvB] gives [native, near, srvB].
     */
    private fun mergeCategories(categories: List<CategoryViewItem>) {
        val oldCategories = itemsState.value ?: emptyList()
        val merged = ArrayList<CategoryViewItem>(categories.size + 5)
        for (category in oldCategories) {
            if (category.isServerCategory || category.id == "banner") continue
            merged.add(category)
        }
        for (category in categories) {
            categoriesById[category.id] = category
            merged.add(category)
        }
        itemsState.value = merged
    }

    private fun registerCategory(
        key: String,
        repository: LandscapeRepository2,
        atOrderPosition: Boolean
    ) {
        // Registering a key again replaces its repository but appends the key to the order a
        // second time.
        repositoriesByKey[key] = repository
        if (atOrderPosition) categoryOrder.add(key)
    }

    /**
     * Lazy, so every loadItems call adds the same placeholder instance.
     */
    private val createLandscapeCategoryLazy = lazy { CategoryViewItem("create_landscape", "") }
    private val currentLandscapeCategoryLazy = lazy { CategoryViewItem("current", "") }

    private fun createRandomItem(landscapeId: String): LandscapeItem {
        return LandscapeItem("random", landscapeId).apply {
            // The short id parsed from the landscape id drives the thumbnail URL and is stored on
            // the item.
            val shortId = LandscapeServer.parseShortId(landscapeId)
            thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId)
            showTitle = false
            this.shortId = shortId
        }
    }

    /**
     * Only "author" and "recent" load here. For any other id it reports an exception and returns
     * null, and the reload task then finishes without touching any state.
     */
    private fun loadCategoryItems(categoryId: String): List<LandscapeItem>? {
        Log2.logToOutputs(logTag, "loadCategoryItems: " + categoryId)
        if (categoryId == "author") {
            return (checkNotNull(getRepository("author")) as AuthorLandscapeRepository)
                .loadItems()
        }
        if (categoryId == "recent") {
            return (checkNotNull(getRepository("recent")) as ImportedLandscapeRepository)
                .loadInfoAndViewItems()
        }
        CrashReporting.logException(Exception("loadCategoryItems NOT implemented for $categoryId"))
        return null
    }

    /**
     * Keys in categoryOrder come first, ranked by their index. A key in the order sorts before one
     * that is not, and two ids not in the order compare equal. sortWith is stable, so those keep
     * their relative order. Example: with order [native, near, recent], the list [srvA, recent,
     * native] becomes [native, recent, srvA].
     */
    private fun sortCategories(categories: List<CategoryViewItem>): MutableList<CategoryViewItem> {
        return categories.toMutableList()
            .apply {
                // categories from the order list come first, in list order
                this.sortWith { cat1, cat2 ->
                    val inOrder1 = categoryOrder.indexOf(cat1.id) >= 0
                    val inOrder2 = categoryOrder.indexOf(cat2.id) >= 0
                    if (inOrder1 && inOrder2) {
                        categoryOrder.indexOf(cat1.id) - categoryOrder.indexOf(cat2.id)
                    } else if (!inOrder2) {
                        if (inOrder1) -1 else 0
                    } else 1
                }
            }
    }

    private fun reloadRandomCategory() {
        // This needs a "random" category that has been indexed and has at least one item.
        // Otherwise checkNotNull or items[0] throws.
        val category = checkNotNull(categoriesById["random"])
        val url = category.items[0].thumbnailUrl
        (checkNotNull(getRepository("random")) as RandomLandscapeRepository)
            .updateThumbnail(category)
        val thumbnailUrl = category.items[0].thumbnailUrl
        // A loading state is reported only when updateThumbnail changed the first item's thumbnail
        // URL.
        if (thumbnailUrl != url) {
            // thumbnail url changed, notify onCategoryStateChanged
            val state = LandscapeCategoryState("random")
            state.loading = true
            onCategoryStateChanged(state)
        }
    }

    /**
     * Creates a "recent" category, but only outside dev mode, where it is marked stub, appended
     * and re-sorted into place. This needs a published list, since checkNotNull throws on null. In
     * dev mode nothing is added, so the following startReloadTask finds no category.
     */
    private fun ensureRecentCategory() {
        val category = getCategory("recent")
        if (category != null) return
        val category2 = CategoryViewItem("recent", Strings.get("Recent"))
        category2.items.clear()
        if (!AppBuildInfo.isDevMode()) {
            category2.stub = true
        }
        if (!AppBuildInfo.isDevMode()) {
            categoriesById[category2.id] = category2
            val categories = checkNotNull(itemsState.value)
            categories.add(category2)
            itemsState.value = sortCategories(categories)
        }
    }

    /**
     * Initialized after the init block in declaration order, so nothing called from init may log
     * with it.
     */
    private val logTag = "$clientTag::ViewItemRepository"
    private fun startReloadTask(categoryId: String): Task2? {
        val category = getCategory(categoryId)
        // A missing category throws in release builds. Otherwise it is reported and no task
        // starts.
        if (DebugFlags.releaseBuild && category == null) throw IllegalStateException("Category item missing")
        if (category == null) {
            CrashReporting.logException(IllegalStateException("Category item missing"))
            return null
        }
        val task =
            object : CoroutineTask(Clock.getTaskDispatcher()) {
                private var result: LandscapeCategoryState? = null
                override fun doRun() {
                    Log2.logToOutputs(logTag, "startReloadTask: doRun")
                    val items = loadCategoryItems(categoryId) ?: return
                    Log2.logToOutputs(logTag, "startReloadTask: ${items.size} items loaded in category ${categoryId}")
                    result =
                        LandscapeCategoryState(categoryId).apply {
                            if ("author" != category.id) {
                                // For categories other than author, loaded means the load came
                                // back empty. Example: recent returns 0 items, so loaded is true
                                // and doFinish removes the category. With 3 items, loading is set
                                // and the category is replaced instead. Author keeps the default
                                // of loaded.
                                this.loaded = items.isEmpty()
                            }
                            if (!this.loaded) {
                                this.loading = true
                            }
                        }
                }

                override fun doFinish(event: TaskEvent) {
                    // A null result, from an unsupported category, skips everything.
                    val stateChanged = result ?: return
                    category.stub = false
                    // The category is rebuilt as an emptied copy that updateCategoryViewItem
                    // refills, and the copy replaces the original in the index. showMore is set
                    // when the copy holds more than 2 items.
                    val newCategory = category.copy()
                    newCategory.items.clear()
                    updateCategoryViewItem(newCategory)
                    categoriesById[categoryId] = newCategory
                    newCategory.showMore = newCategory.items.size > 2
                    // Without a published list, the index is updated but neither the list nor
                    // onCategoryStateChanged is touched.
                    val categories = itemsState.value ?: return
                    // The list is changed in place without reassigning itemsState.value, so
                    // observers hear of it only through onCategoryStateChanged.
                    if (!stateChanged.loaded) {
                        val ix = categories.indexOfFirst { it.id == categoryId }
                        if (ix != -1) {
                            categories[ix] = newCategory
                        }
                    } else {
                        categoriesById.remove(categoryId)
                        categories.remove(category)
                    }
                    onCategoryStateChanged(stateChanged)
                }
            }
        task.start()
        return task
    }

    /**
     * This fills the given category in place. For "recent" it leaves the category empty while the
     * imported list is empty, and it reads pritaVanParams, so applyOrganizerParams must have run
     * first.
     */
    private fun updateCategoryViewItem(category: CategoryViewItem) {
        AppInitializer.flushLogs()
        Log2.logToOutputs(logTag, "updateCategoryViewItem: ${category.id}")
        when (category.id) {
            "author" -> {
                // If no author repository is registered, the category stays empty.
                val repo = getRepository("author") as AuthorLandscapeRepository? ?: return
                repo.fillCategory(category)
            }
            "recent" -> {
                val importedRepo = checkNotNull(getRepository("recent")) as ImportedLandscapeRepository
                if (importedRepo.getItemList().isEmpty()) return
                importedRepo.resetCategoryItems(category)
                // Without a landscape id nothing is marked selected.
                pritaVanParams.landscapeId ?: return
                category.items.find { it.landscapeId == pritaVanParams.landscapeId }?.let { it.isSelected = true }
            }
            else -> CrashReporting.logException(Exception("reloadCategoryItems NOT implemented for ${category.id}"))
        }
    }

    private fun handleNativeItemChange(action: LandscapeActionItem) {
        val changedItem = action.item as LandscapeItem
        val nativeCategory = categoriesMap["native"] ?: return
        // Only a ready item in the native category with the same landscape id counts. The new
        // action carries the native index and the native item, with the replace and remove flags
        // kept. Example: a change to X, with a ready X at native index 4, fires an action at
        // position 4.
        val ix =
            nativeCategory.items.indexOfFirst { it.landscapeId == changedItem.landscapeId && it.isReady }
        if (ix != -1) {
            val nativeItem = nativeCategory.items[ix]
            val nativeAction = LandscapeActionItem(ix, nativeItem, action.replace, action.remove)
            itemChangedEvent.fire(nativeAction)
        }
    }

    private fun handleItemChange(action: LandscapeActionItem) {
        // categoriesById is looked up with action.landscapeId as the key. Replace wins when both
        // flags are set, and the action is fired even when nothing matched.
        if (action.replace) {
            val category = categoriesById[action.landscapeId]
            if (category != null) {
                val ix = category.items.indexOfFirst { it.landscapeId == (action.item as LandscapeItem).landscapeId }
                if (ix != -1) category.items[ix] = action.item as LandscapeItem
            }
        } else if (action.remove) {
            val category = categoriesById[action.landscapeId]
            if (category != null) {
                val ix = category.items.indexOfFirst { it.landscapeId == (action.item as LandscapeItem).landscapeId }
                if (ix != -1) category.items.removeAt(ix)
            }
        }
        itemChangedEvent.fire(action)
    }

    fun removeItem(item: LandscapeItem) {
        // Only author and recent items can be removed. Any other category throws.
        when {
            item.categoryId == "author" -> {
                (getRepository("author") as AuthorLandscapeRepository?)?.removeItem(item)
            }
            item.categoryId == "recent" -> {
                (getRepository("recent") as ImportedLandscapeRepository?)?.removeItem(item)
            }
            else -> throw IllegalStateException("Not supported")
        }
    }

    fun reloadCategoryItems(category: String): Task2? {
        Log2.logToOutputs(logTag, "reloadCategoryItems: $category")
        AppInitializer.flushLogs()
        // Random reloads right away and returns no task.
        if ("random" == category) {
            reloadRandomCategory()
            return null
        }
        val item = getCategory(category)
        if (item == null && "recent" == category) {
            ensureRecentCategory()
        }
        // Only an already empty category in a published list gets the stub flag, so the view can
        // show it as loading while the task runs.
        if (item != null && item.items.isEmpty() && itemsState.value != null) {
            // load only empty categories
            item.stub = true
            itemsState.value = itemsState.value // fire change event
        }
        return startReloadTask(category)
    }

    /**
     * applyOrganizerParams must be called first; pritaVanParams is lateinit and read
     * here.
     */
    fun loadItems() {
        AppInitializer.flushLogs()
        val startTime = Clock.currentTimeMillis()
        var categories = ArrayList<CategoryViewItem>()
        // Each repository gets the list built so far and returns a new one, which is copied into a
        // fresh ArrayList. The order of categoryOrder therefore decides which categories each
        // transform sees.
        for (key in categoryOrder) {
            val repository = repositoriesByKey[key]
            if (repository != null) {
                categories = ArrayList(repository.transform(categories))
            }
            // Keys without a repository stand for special categories. On this path "current" would
            // add its lazy placeholder, but the init block adds only "create_landscape" to the
            // order.
            if (repository == null && !pritaVanParams.hideSpecialCategories) {
                if (key == "create_landscape") {
                    categories.add(getCreateLandscapeCategory())
                } else if (key == "current") {
                    categories.add(getCurrentLandscapeCategory())
                }
            }
        }
        val size = categories.size
        for (i in 0 until size) {
            val category = categories[i]
            // "banner" is kept in the list but never indexed by id.
            if ("banner" != category.id) {
                categoriesById[category.id] = category
            }
            val needsLoading =
                category.stub || ("author" == category.id && category.items.any { it.isStub })
            if (needsLoading) {
                // itemsState still holds the previous list during this loop. On a first load it is
                // null, so reloadCategoryItems skips its stub notification.
                reloadCategoryItems(category.id)
            }
        }
        val endTime = Clock.currentTimeMillis()
        Log2.logToOutputs(logTag, "loadItems: finished in ${endTime - startTime} ms")
        itemsState.value = categories
    }

    fun onLandscapesDeleted(
        category: String,
        items: List<LandscapeItem>
    ) {
        // The deleted items are only counted for the log; the whole category is reloaded.
        Log2.logToOutputs(logTag, "onLandscapesDeletedFromCategory: cat=${category}, count=${items.size}")
        reloadCategoryItems(category)
    }

    /**
     * This must run before loadItems or any "recent" reload, since both read pritaVanParams.
     * Random is enabled only when landscapeId equals "#random".
     */
    fun applyOrganizerParams(pritaVanParams: LocationState) {
        this.pritaVanParams = pritaVanParams
        (getRepository("native") as NativeLandscapeRepository?)?.setParams(this.pritaVanParams)
        (getRepository("author") as AuthorLandscapeRepository?)?.setSettings(this.pritaVanParams)
        (getRepository("recent") as ImportedLandscapeRepository?)?.organizerParams = this.pritaVanParams
        (getRepository("random") as RandomLandscapeRepository?)?.randomEnabled = "#random" == this.pritaVanParams.landscapeId
        (getRepository("near") as NearbyLandscapeRepository?)?.setLocationInfo(checkNotNull(this.pritaVanParams.locationInfo))
    }

    /**
     * If the category or landscape is not in the current showcase state, nothing happens.
     */
    fun selectShowcaseItem(category: String, landscapeId: String) {
        val repository = getRepository("showcaseRepo")
        if (repository is ShowcaseViewItemRepository) {
            val categories = repository.getState().value.data as List<CategoryViewItem>?
            val showcaseCategory = categories?.find { it.id == category }
            showcaseCategory
                ?.items
                ?.find { it.landscapeId == landscapeId }
                ?.let {
                    repository.refreshItemState(it)
                }
        }
    }

    /**
     * Returns false when no showcase repository is registered or its state is null.
     */
    fun isShowcaseLoading(): Boolean {
        return (getRepository("showcaseRepo") as ShowcaseViewItemRepository?)
            ?.getState()
            ?.value
            ?.isLoading
            ?: false
    }

    fun findItemBy(
        landscapeId: String,
        condition: (LandscapeItem) -> Boolean
    ): LandscapeItem? {
        // Throws if no list is published. It returns the first match, scanning the categories in
        // list order.
        val categories = checkNotNull(itemsState.value)
        val count = categories.size
        for (i in 0 until count) {
            val category = categories[i]
            val item = findItem(category.items, landscapeId, condition)
            if (item != null) return item
        }
        return null
    }

    private fun findItem(
        items: List<LandscapeItem>,
        landscapeId: String,
        condition: (LandscapeItem) -> Boolean
    ):
        LandscapeItem? {
        for (item in items) {
            if (item.landscapeId == landscapeId && condition(item)) return item
        }
        return null
    }

    /**
     * Builds a fresh item from the active id each call rather than taking one from the random
     * category.
     */
    fun getRandomItem(): LandscapeItem? {
        val landscapeId =
            (checkNotNull(getRepository("random")) as RandomLandscapeRepository)
                .getActiveLandscapeId() ?: return null
        return createRandomItem(landscapeId)
    }

    private fun getCreateLandscapeCategory() = createLandscapeCategoryLazy.value

    private fun getCurrentLandscapeCategory() = currentLandscapeCategoryLazy.value

    private fun getRepository(key: String) = repositoriesByKey[key]

    @Synchronized
    fun getCategory(category: String): CategoryViewItem? {
        return categoriesById[category]
    }

    fun getItem(
        categoryId: String,
        landscapeId: String
    ): LandscapeItem? {
        // Author items come straight from the repository. Other categories are searched in the
        // indexed category.
        return when (categoryId) {
            "author" -> {
                (getRepository("author") as AuthorLandscapeRepository?)
                    ?.findItem(landscapeId)
            }
            else -> categoriesById[categoryId]?.items?.find { it.landscapeId == landscapeId }
        }
    }

    fun isEditableItem(item: LandscapeItem): Boolean {
        // Throws when the item has no landscapeInfo. An item is editable only when its owning
        // repository allows deletion.
        val info = checkNotNull(item.landscapeInfo)
        info.localPath
        if (item.categoryId == "author" &&
            (getRepository("author") as? AuthorLandscapeRepository)?.canDelete(
                item
            ) == true
        ) {
            return true
        }
        if ("recent" == item.categoryId &&
            (getRepository("recent") as? ImportedLandscapeRepository)?.canDelete(
                item
            ) == true
        ) {
            return true
        }
        return false
    }

    /**
     * Listeners get LandscapeActionItem values, from nativeListener unchanged and from
     * handleNativeItemChange and handleItemChange. The listeners added in init read this field
     * only when they run, after it is initialized.
     */
    val itemChangedEvent: EventDispatcher = EventDispatcher()

    fun findCategoryOfLandscape(landscapeId: String): String? {
        // Author is checked first, so a landscape that both repositories know reports "author".
        if ((getRepository("author") as AuthorLandscapeRepository?)?.isAvailable(landscapeId) == true) {
            return "author"
        }
        if ((getRepository("recent") as ImportedLandscapeRepository?)?.hasLandscape(landscapeId) == true) {
            return "recent"
        }
        Log2.logToOutputs(logTag, "Could not find category for $landscapeId")
        return null
    }

    /** The categories as they load, under the names the organizer's view model uses. */
    fun categories() = itemsState

    /**
     * Throws if the showcase repository is not registered; the init block always registers it.
     */
    fun showcase() = getShowcaseRepository()

    fun reloadCategory(categoryId: String): Task2? = reloadCategoryItems(categoryId)

    fun findCategory(categoryId: String): CategoryViewItem? = getCategory(categoryId)

    /** The row now shows the landscape as unlocked. */
    fun markUnlocked(categoryId: String, landscapeId: String) {
        // Does nothing when getItem finds no such row.
        getItem(categoryId, landscapeId)?.unlocked = true
    }

    /** A row shown before its landscape was read: an author row is read and replaced, another row's category is read again. */
    fun loadItem(item: LandscapeItem) {
        // The loading flag is cleared before the author repository replaces the row or the
        // category reload starts.
        item.setLoading(false)
        if (item.categoryId == "author") (getRepository("author") as AuthorLandscapeRepository?)?.replaceItem(item)
        else reloadCategoryItems(item.categoryId)
    }

    fun getShowcaseRepository(): ShowcaseViewItemRepository {
        // Throws IllegalStateException when "showcaseRepo" is missing, and ClassCastException if
        // another type sits under that key.
        return checkNotNull(getRepository("showcaseRepo")) as ShowcaseViewItemRepository
    }

    fun dispose() {
        (getRepository("showcaseRepo") as ShowcaseViewItemRepository?)?.also {
            // The observer is removed before release, so the release step cannot reach
            // showcaseListener.
            it.getState().removeObserver(showcaseListener)
            it.release()
        }
        (getRepository("author") as AuthorLandscapeRepository?)?.landscapeChanged?.unsubscribe(
            authorListener
        )
        (getRepository("recent") as ImportedLandscapeRepository?)?.changeEvent?.unsubscribe(
            recentListener
        )
        (getRepository("native") as NativeLandscapeRepository?)?.attach()
        // Clears every itemChangedEvent listener and the published list, so any screen using this
        // instance must subscribe again on a new one.
        itemChangedEvent.clear()
        itemsState.clear()
    }
}
