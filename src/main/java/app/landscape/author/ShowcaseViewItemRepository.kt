/*
 * Supplies showcase landscape categories to a category list, loading them through the shared
 * showcase repository and publishing progress through a state holder. loadMore chooses one of
 * three paths: wait for a running showcase load, reuse an in-memory model, or read the database
 * first. Each path ends in a prepare task. Its run step builds one category per group, and its
 * finish step filters items and sets recent and lock flags before storing a success state.
 * transform reads that state, and if nothing has been loaded yet or the last load failed, it
 * starts a new load. The license listener registered at construction must be removed with release.
 */
package app.landscape.author

import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeItem
import app.telemetry.CrashReporting
import app.core.Log2
import app.core.Clock
import di.StationsState
import i18n.Strings
import rs.lib.mp.event.StateHolder
import rs.lib.mp.task.ItemsTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import threading.requireAlpha
import threading.requireWorkerThread
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.landscape.showcase.ShowcaseModel
import yo.lib.mp.model.options.DebugOptions

class ShowcaseViewItemRepository : LandscapeRepository2 {
    /**
     * Written by loadMore (loading), onUpdateTaskFinished (error) and the prepare task's finish
     * (success); transform and external observers read it.
     */
    private val state = StateHolder(StationsState.initial())
    /**
     * A snapshot compared in onLicenseChange, so a reload happens only when the unlimited flag
     * actually flips.
     */
    private var licenseUnlimited = YoModel.licenseManager.isUnlimited
    /**
     * Kept in a field so that release removes exactly the instance that init added.
     */
    private val licenseChangeListener: () -> Unit = { onLicenseChange() }
    /**
     * Holds the last published category list; it is emptied once a showcase update succeeds, until
     * the new prepare task finishes.
     */
    private var items: List<CategoryViewItem> = ArrayList()

    init {
        YoModel.licenseManager.onChange.add(licenseChangeListener)
    }

    /**
     * Appends only when loaded; idle or failed starts a load and returns the list unchanged, so
     * the caller sees the items on a later state change.
     */
    override fun transform(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        Log2.info(LOG_ID, "composeItemList")
        if (state.value.isLoaded) {
            (state.value.data as List<CategoryViewItem>?)?.forEach {
                list.add(it)
            }
        } else if (state.value.isError || state.value.code == StationsState.IDLE) {
            // While a load is running, nothing is started here, and loadMore has its own guard
            // against overlapping loads as well.
            loadMore()
        }

        return list
    }

    /**
     * Undoes the registration made in init and releases the state holder.
     */
    fun release() {
        YoModel.licenseManager.onChange.remove(licenseChangeListener)
        state.release()
    }

    fun getState() = state

    /**
     * Returns the holder itself, just as getState does.
     */
    fun stateValue() = state

    // 14 days
    private val newThresholdMillis
        get() = 1209600000L

    /**
     * For example, a free user upgrading turns the flag from false to true and triggers a reload,
     * so lock flags are recomputed for every item.
     */
    private fun onLicenseChange() {
        Log2.info(LOG_ID, "onLicenseChange")
        val unlimited = YoModel.licenseManager.isUnlimited
        if (unlimited == licenseUnlimited) return
        licenseUnlimited = unlimited
        loadMore()
    }

    /**
     * Runs once after a showcase repository load ends. A failure sets an error state, which lets
     * the next transform call start loadMore again.
     */
    private fun onUpdateTaskFinished() {
        val ok = YoModel.showcaseRepo.showcaseModel.isLoaded
        Log2.info(LOG_ID, "handleUpdateTaskFinished: ok=$ok")
        if (ok) items = emptyList()
        if (!ok) {
            state.value = StationsState.error(null)
            return
        }
        createPrepareResultsTask().start()
    }

    /**
     * Must run off the main flow, and is called from the prepare task's run step. Groups marked
     * new come first, and ties keep their original order through the index difference; for
     * example, A, B(new), C, D(new) sorts to B, D, A, C.
     */
    private fun prepareResults(showcaseModel: ShowcaseModel): List<CategoryViewItem> {
        requireWorkerThread()
        val t = Clock.now()
        Log2.info(LOG_ID, "prepareResults")
        val orderList =
            (showcaseModel.groups as List<GroupModel>).mapTo(ArrayList(showcaseModel.groups.size)) {
                createGroupItem(it)
            }.toList()
        val resultList = orderList.sortedWith { a, b ->
            if (a.isNew && !b.isNew) -1
            else if (!a.isNew && b.isNew) 1
            else orderList.indexOf(a) - orderList.indexOf(b)
        }
        Log2.debug(LOG_ID, "prepareResults: finished in ${Clock.now() - t} ms")
        return resultList
    }

    /**
     * Updates category items: drops landscapes without info, updates recent status and lock state
     */
    private fun updateCategoryLandscapes(
        categories: MutableList<CategoryViewItem>
    ): MutableList<CategoryViewItem> {
        requireAlpha()
        val t = Clock.now()
        // These flags limit crash reports to one per kind on each call, even when many landscapes
        // lack info.
        var landscapeInfoMissingReported = false
        var serverInfoMissingReported = false
        categories.forEach { categoryDvo ->
            val orderList = categoryDvo.items.mapNotNull { item: LandscapeItem ->
                val info = LandscapeInfoCollection.getOrNull(item.id)
                // Items with no LandscapeInfo, or with info that has no serverInfo, are dropped
                // from their category.
                if (info == null) {
                    if (!landscapeInfoMissingReported) {
                        CrashReporting.recordException(
                            RuntimeException("LandscapeInfo missing for ${item.id}")
                        )
                        landscapeInfoMissingReported = true
                    }
                    return@mapNotNull null
                }
                val serverInfo = info.serverInfo
                if (serverInfo == null) {
                    if (!serverInfoMissingReported) {
                        CrashReporting.recordException(
                            RuntimeException("ServerInfo missing for ${item.id}")
                        )
                        serverInfoMissingReported = true
                    }
                    return@mapNotNull null
                }

                // update recent state
                var recent = !categoryDvo.isNew && Clock.now() - info.timestamp < newThresholdMillis
                // The net effect is that isRecent is true only when the category is not new, the
                // info timestamp is under 14 days old and info.isNew is set; for example, a
                // landscape stamped 20 days ago is never recent.
                item.isRecent = recent
                if (recent) {
                    item.isRecent = info.isNew
                }

                // The null checks above guarantee that the two non-null assertions in
                // updateLockState hold here.
                updateLockState(item)
                item
            }
            // The category is changed in place, and the same list object is returned.
            categoryDvo.items = orderList.toMutableList()
        }

        Log2.debug(LOG_ID, "updateCategoryLandscapes: finished in ${Clock.now() - t} ms")
        return categories
    }

    /**
     * Only a free license can lock an item. A premium landscape stays locked unless the debug
     * option disables locking or the landscape is in trial mode. Outcomes: not free gives
     * unlocked; free and not premium gives unlocked; free, premium and trial gives unlocked with
     * isTrial set; free, premium and no trial gives locked.
     */
    private fun updateLockState(item: LandscapeItem) {
        val info = LandscapeInfoCollection.getOrNull(item.id)!!
        val serverInfo = info.serverInfo!!

        item.locked = false
        val isDebug = DebugOptions.isLandscapesLockingDisabled
        if (YoModel.licenseManager.isFree()) {
            item.locked = serverInfo.isPremium && !isDebug
            if (item.locked) {
                item.isTrial = info.isTrialMode()
                item.locked = !item.isTrial
            }
        }
    }

    private fun createGroupItem(group: GroupModel): CategoryViewItem {
        val cid = group.groupId.toString()
        val serverCategory = group.serverModel
        val localCategory = group.localModel
        val categoryTitle = Strings.get(serverCategory.name)
        val dvoCategory = CategoryViewItem(cid, categoryTitle)
        dvoCategory.isServerCategory = true

        dvoCategory.isPremium = serverCategory.isPremium

        val age = Clock.now() - localCategory.timestamp
        // For example, a group stored 3 days ago with its local isNew set is new, and its age is
        // 259200000 ms; at 15 days it is not new, and no age is set.
        dvoCategory.isNew = age < newThresholdMillis && localCategory.isNew
        if (dvoCategory.isNew) dvoCategory.age = age

        val list = ArrayList<LandscapeItem>()

        val landscapesLockingDisabled = DebugOptions.isLandscapesLockingDisabled
        val n = serverCategory.landscapes.size
        for (i in 0 until n) {
            val landscapeModel = serverCategory.landscapes[i]
            val landscapeDvo = createViewItem(cid, landscapeModel)
            if (landscapesLockingDisabled || this.licenseUnlimited) {
                landscapeDvo.locked = false
            }
            list.add(landscapeDvo)
        }
        dvoCategory.items = list
        // The link shows only for the category whose id is "13", and only when the device flag
        // checked here is false.
        dvoCategory.showLink = cid == "13" && !YoModel.isSberDevice
        return dvoCategory
    }

    /**
     * The showcase model is captured when the task is created. The run step calls prepareResults,
     * and the finish step calls updateCategoryLandscapes, which requires the alpha thread, then
     * stores and publishes the result. Each call creates a new task.
     */
    private fun createPrepareResultsTask(): Task2 {
        val showcaseModel = YoModel.showcaseRepo.showcaseModel
        return object : ItemsTask() {

            private val resultItems = ArrayList<CategoryViewItem>()

            override val taskItems = resultItems

            override fun doRun() {
                // Clearing first keeps a rerun of the task from adding duplicate categories.
                resultItems.clear()
                resultItems.addAll(prepareResults(showcaseModel))
            }

            override fun doFinish(e: TaskEvent) {
                val items = updateCategoryLandscapes(taskItems)
                Log2.info(LOG_ID, "createPrepareResultsTask: finished. Item count ${items.size}")
                this@ShowcaseViewItemRepository.items = items
                state.value = StationsState.success(items)
            }
        }
    }

    fun loadMore() {
        Log2.info(LOG_ID, "loadMore:")

        // Must be called on the alpha thread. State changes and listener registration here are not
        // synchronized.
        requireAlpha()
        if (state.value.isLoading) {
            Log2.info(LOG_ID, "loadMore: Already loading")
            return
        }

        // The loading state is set before any asynchronous work starts, so calls made from
        // listeners or from transform return early.
        state.value = StationsState.loading()

        val showcaseRepo = YoModel.showcaseRepo!!
        if (showcaseRepo.isShowcaseLoading()) {
            Log2.info(LOG_ID, "loadMore: waiting for update task to finish")
            // A single-use listener: it fires on the next load completion only.
            showcaseRepo.onShowcaseLoadFinished.once { _: Task2 -> onUpdateTaskFinished() }
            return
        }

        if (showcaseRepo.showcaseModel.isLoaded) {
            Log2.info(LOG_ID, "loadMore: preparing result from cache")
            val prepareResultsTask = createPrepareResultsTask()
            // The network refresh is requested only after the cached list is published, so the
            // cached items appear first.
            prepareResultsTask.onFinishSignal.once<Any?> {
                showcaseRepo.requestLoadShowcaseTask()
            }
            prepareResultsTask.start()
            return
        }


        Log2.info(LOG_ID, "loadMore: loading showcase from DB")
        showcaseRepo.onReadShowcaseFinished.once<Any?> {
            // After the database read, if a model is present it is shown from the cache, and an
            // update is then requested and awaited. Otherwise the code goes straight to requesting
            // the update and waiting for it.
            if (showcaseRepo.showcaseModel.isLoaded) {
                Log2.info(LOG_ID, "loadMore: preparing result from cache")
                val prepareResultsTask = createPrepareResultsTask()
                prepareResultsTask.onFinishSignal.once<Any?> {
                    showcaseRepo.requestLoadShowcaseTask()

                    // update list
                    showcaseRepo.onShowcaseLoadFinished.once { _: Task2 -> onUpdateTaskFinished() }
                }
                prepareResultsTask.start()
                return@once
            }

            Log2.info(LOG_ID, "loadMore: waiting for update task to finish")
            showcaseRepo.requestLoadShowcaseTask()

            // update list
            showcaseRepo.onShowcaseLoadFinished.once { _: Task2 -> onUpdateTaskFinished() }
        }
        // The listener is attached before the read starts, so it is in place however soon the read
        // finishes.
        showcaseRepo.readShowcaseDatabase()
    }

    /**
     * Requires the item's LandscapeInfo and its serverInfo to exist, because updateLockState
     * asserts that both are non-null.
     */
    fun refreshItemState(item: LandscapeItem) {
        updateLockState(item)
    }

    fun markGroupNotified(item: CategoryViewItem) {
        requireAlpha()
        val showcaseModel = YoModel.showcaseRepo.showcaseModel
        try {
            // Category ids that are not numeric, such as "current" or "create_landscape", throw
            // here; the exception is caught, and nothing is written.
            val cid = item.id.toInt()
            val list = showcaseModel.groups
            val group = list.find { it.groupId == cid.toLong() } ?: return

            // The view item's isNew is copied into the group, the group is marked notified, and it
            // is persisted asynchronously; if no group matches the id, nothing is written.
            group.localModel.isNew = item.isNew
            group.localModel.isNotified = true
            YoModel.showcaseRepo.writeGroupAsync(group)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val LOG_ID = "PritaVan::ShowcaseViewItemRepository"
        /**
         * The item id is resolved through LandscapeServer, while shortId keeps the raw id.
         * Download counts are copied only for category "13", compared case-insensitively.
         */
        fun createViewItem(category: String, landscapeModel: ShowcaseLandscapeModel): LandscapeItem {
            val landscapeId = landscapeModel.id.toString()

            val resolvedCid = LandscapeServer.resolvePhotoLandscapeId(landscapeId)

            val dvo = LandscapeItem(category, resolvedCid)
            dvo.shortId = landscapeId
            dvo.name = landscapeModel.name
            dvo.isSelected = false

            dvo.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId)

            if ("13".equals(category, true)) {
                dvo.downloads = landscapeModel.downloads
            }

            dvo.hasNightView = landscapeModel.hasView(LandscapeViewInfo.ID_NIGHT)
            dvo.hasWater = landscapeModel.isWithWater

            return dvo
        }
    }
}
