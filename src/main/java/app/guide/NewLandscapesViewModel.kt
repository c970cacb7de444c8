/*
 * Builds the list of new-landscape categories for a guide and remembers which landscapes and
 * groups it showed, so they are marked notified only when the guide finishes. loadItems fills
 * itemsLive from composeItemList, reading the showcase database first if it is not loaded yet.
 * composeItemList gives each new, not yet notified group its own category. It gathers individually
 * new landscapes of the other groups into one aggregate category placed first, and stores
 * everything shown in a PendingUpdates. onGuideFinish, unless cancelled, clears the pending
 * notification setting and flushes that PendingUpdates, persisting the notified flags.
 */
package app.guide

import androidx.lifecycle.ViewModel
import app.functions.Callback
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeItem
import i18n.Strings
import app.landscape.author.ShowcaseViewItemRepository
import rs.lib.mp.event.ObservableValue
import v4.AppContext
import v4.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.options.GeneralSettings

class NewLandscapesViewModel : ViewModel() {
    /**
     * Published category list; null until loadItems has composed it, and read back by
     * findFirstLandscapeId.
     */
    @JvmField
    val itemsLive: ObservableValue<List<CategoryViewItem>?> = ObservableValue(null)
    /**
     * Holds only the last item passed to queueLandscapeUpdate; each call replaces the previous
     * value rather than appending.
     */
    @JvmField
    val updatesQueue: ObservableValue<LandscapeItem?> = ObservableValue(null)

    /**
     * What the last non-empty composeItemList call showed; consumed and cleared by
     * flushPendingUpdates.
     */
    private var pendingUpdates: PendingUpdates? = null

    fun loadItems() {
        val showcaseRepo = YoModel.showcaseRepo
        if (showcaseRepo.showcaseModel.isLoaded) {
            itemsLive.value = composeItemList()
        } else {
            // Without a loaded model the list is composed later, in the listener for
            // onReadShowcaseFinished.
            showcaseRepo.readShowcaseDatabase()
            showcaseRepo.onReadShowcaseFinished.listen {
                itemsLive.value = composeItemList()
            }
        }
    }

    fun composeItemList(): List<CategoryViewItem> {
        val t = System.currentTimeMillis()
        val result = mutableListOf<CategoryViewItem>()
        val categoryAll = CategoryViewItem(ALL_ID, Strings.translate("Landscapes"))
        categoryAll.items = mutableListOf()

        val showcaseModel = YoModel.showcaseRepo.showcaseModel
        // Collects every landscape item and group placed in the result; it becomes pendingUpdates
        // only if non-empty.
        val itemsToUpdate = PendingUpdates()

        Logger.log("NewLandscapeViewModel", "composeItemList: processing %d groups", showcaseModel.groups.size)
        var i = 0
        val groupCount = showcaseModel.groups.size
        while (i < groupCount) {
            val group = showcaseModel.groups[i]
            val localModel = group.localModel
            val groupId = group.groupId.toString()
            // A whole group gets its own category only if it is new, not yet notified and has at
            // least one landscape; then all its landscapes are listed, whatever their own new or
            // notified state.
            if (localModel.isNew && !localModel.isNotified && !group.serverModel.landscapes.isEmpty()) {
                val category = CategoryViewItem(groupId, Strings.translate(group.serverModel.name))
                category.items.clear()
                category.items.addAll(buildItemList(groupId, group.serverModel.landscapes))
                itemsToUpdate.landscapes.addAll(category.items)
                result.add(category)
                itemsToUpdate.groups.add(group)
            } else {
                // Otherwise only landscapes individually flagged new and not notified are picked,
                // and they go into the aggregate category.
                val landscapes: MutableList<LandscapeItem> = ArrayList()
                collectNewLandscapes(group, object : Callback {
                    override fun call(target: Any?) {
                        addNewLandscape(itemsToUpdate, landscapes, target as LandscapeItem)
                    }
                })
                if (!landscapes.isEmpty()) {
                    categoryAll.items.addAll(landscapes)
                }
            }
            i++
        }

        // The aggregate category is added at index 0 only when it holds something. Example: two
        // new groups plus three loose new landscapes give [all(3), groupA, groupB].
        if (!categoryAll.items.isEmpty()) {
            result.add(0, categoryAll)
        }
        Logger.log("NewLandscapeViewModel", "composeItemList: finished in %d ms, landscapes=%d, categories %d", System.currentTimeMillis() - t, categoryAll.items.size, result.size)
         // An empty result leaves any earlier pendingUpdates in place instead of clearing it.
         if (!itemsToUpdate.hasNoPendingUpdates()) {
            pendingUpdates = itemsToUpdate
        }
        return result
    }

    /**
     * Skips an item already recorded in itemsToUpdate, compared with LandscapeItem equality, so a
     * landscape is listed once even if several groups contain it.
     */
    private fun addNewLandscape(itemsToUpdate: PendingUpdates, landscapes: MutableList<LandscapeItem>, item: LandscapeItem) {
        if (itemsToUpdate.landscapes.contains(item)) {
            // we already processed this one
            return
        }
        landscapes.add(item)
        itemsToUpdate.landscapes.add(item)
    }

    /**
     * Example: [all, groupA] returns groupA's first id; [all] alone or [groupA, groupB] returns
     * the first id of the first category. Each category must hold at least one item, which
     * composeItemList ensures.
     */
    fun findFirstLandscapeId(): String? {
        val items = itemsLive.value ?: return null
        if (items.isEmpty()) return null
        val category = items[0]
        if (category.id == ALL_ID && items.size != 1) {
            return items[1].items[0].landscapeId
        } else {
            return category.items[0].landscapeId
        }
    }

    /**
     * AppContext is told the guide finished even when cancelled; a cancelled guide leaves the
     * pending setting and notified flags untouched, so the same landscapes are offered again.
     */
    fun onGuideFinish(cancelled: Boolean) {
        Logger.log("NewLandscapeViewModel", "onGuideFinish: cancelled=%b", cancelled)
        AppContext.instance().onGuideFinished()
        if (cancelled) return

        GeneralSettings.isNewLandscapesNotificationPending = false

        flushPendingUpdates()
    }

    fun queueLandscapeUpdate(item: LandscapeItem) {
        updatesQueue.value = item
    }

    /**
     * Calls handler once per landscape of the group that is known locally, new and not yet
     * notified, wrapping it as a view item under ALL_ID.
     */
    private fun collectNewLandscapes(group: GroupModel, handler: Callback) {
        val n = group.serverModel.landscapes.size
        for (i in 0 until n) {
            val item = group.serverModel.landscapes[i]
            // Server ids are mapped through resolvePhotoLandscapeId before the local info lookup;
            // an id with no local info is skipped.
            val id = LandscapeServer.resolvePhotoLandscapeId(item.id.toString())
            val landscapeInfo = LandscapeInfoCollection.getOrNull(id)
            if (landscapeInfo == null || !landscapeInfo.isNew || landscapeInfo.isNotified) {
                continue
            }
            val landscapeItem = ShowcaseViewItemRepository.createViewItem(ALL_ID, item)
            handler.call(landscapeItem)
        }
    }

    /**
     * Landscapes are marked before groups; pendingUpdates is cleared afterwards, so a second flush
     * does nothing.
     */
    private fun flushPendingUpdates() {
        val updates = pendingUpdates
        if (updates == null) return
        markLandscapesNotified(updates.landscapes)
        markGroupsNotified(updates.groups)
        pendingUpdates = null
    }

    private fun markLandscapesNotified(landscapes: MutableList<LandscapeItem>) {
        if (landscapes.isEmpty()) return
        val t = System.currentTimeMillis()
        val n = landscapes.size
        for (i in 0 until n) {
            val item = landscapes[i]
            // Items without a local info record are skipped; each found record is applied
            // separately.
            var info = LandscapeInfoCollection.getOrNull(item.landscapeId)
            if (info == null) {
                continue
            }
            info.isNotified = true
            info.apply()
        }
        Logger.log("NewLandscapeViewModel", "updateLandscapeInfos: items %d in %d ms", landscapes.size, System.currentTimeMillis() - t)
    }

    private fun markGroupsNotified(groups: MutableList<GroupModel>) {
        if (groups.isEmpty()) return
        val t = System.currentTimeMillis()
        val showcaseRepo = YoModel.showcaseRepo
        val showcaseModel = showcaseRepo.showcaseModel
        for (groupModel in groups) {
            // A group no longer in the current showcase model, matched by groupId, is not marked.
            val groupIndex = showcaseModel.groups.indexOfFirst { it.groupId == groupModel.groupId }
            if (groupIndex == -1) {
                continue
            }
            groupModel.localModel.isNotified = true
        }
        Logger.log("NewLandscapeViewModel", "updateGroups: items %d in %d ms", groups.size, System.currentTimeMillis() - t)
        // Group flags are saved with one asynchronous write after the loop, even when no group was
        // marked.
        showcaseRepo.writeAsync()
    }

    companion object {
        /**
         * Id of the aggregate category, also used as the group id of landscape items collected
         * outside whole-group categories.
         */
        const private val ALL_ID = "newww"

        private fun buildItemList(groupId: String, landscapes: List<ShowcaseLandscapeModel>): MutableList<LandscapeItem> {
            val items: MutableList<LandscapeItem> = ArrayList()
            val n = landscapes.size
            for (i in 0..<n) {
                val model = landscapes[i]
                val item = ShowcaseViewItemRepository.createViewItem(groupId, model)
                items.add(item)
            }
            return items
        }
    }

    /**
     * Landscape items and groups shown in the composed list, kept until the guide finishes without
     * being cancelled.
     */
    private class PendingUpdates {
        val landscapes: MutableList<LandscapeItem> = ArrayList()
        val groups: MutableList<GroupModel> = ArrayList()

        fun hasNoPendingUpdates(): Boolean {
            return landscapes.isEmpty() && groups.isEmpty()
        }

    }
}
