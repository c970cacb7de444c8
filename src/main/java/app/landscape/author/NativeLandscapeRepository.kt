/*
 * Builds the "Live landscapes" category from the fixed list of native landscape ids. Each id with
 * known info becomes a LandscapeItem with a translated title, a bundled thumbnail path and lock
 * state. transform reloads these rows on every call and keeps them in items, which
 * handleCollectionInfoChange uses to find a row's index for a change event. The companion
 * functions work on single rows: updateItemState derives the lock and trial flags, needsRefresh
 * syncs the new mark, and getThumbnailPath maps an id to its thumbnail location.
 */
package app.landscape.author

import params.LandscapeOrganizerParams
import app.core.Clock
import app.core.Log2
import app.flags.AppBuildInfo
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeActionItem
import app.pritavan.LandscapeItem
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.toEventListener
import rs.lib.mp.file.StoragePaths
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.DebugOptions

class NativeLandscapeRepository : LandscapeRepository2 {
    private var primaryLocationId: String? = null
    private var resolvedLocationId: String? = null
    private var currentItem: LandscapeItem? = null
    /**
     * Held in a field so that the same listener instance can later be removed from
     * LandscapeInfoCollection.onChange.
     */
    private val onChangeHandler = { _: Event -> handleCollectionInfoChange() }.toEventListener()
    val changeEvent = EventDispatcher()

    private var items: List<LandscapeItem> = ArrayList()

    private fun getThumbnailUrl(info: LandscapeInfo): String {
        val id = info.id ?: throw IllegalStateException("Required value was null.")
        // Only native ids have bundled thumbnails; any other id throws.
        if (!LandscapeInfo.isNative(id)) {
            throw Error("NOT supported")
        }
        return getThumbnailPath(id)
    }

    private fun handleCollectionInfoChange() {
        // Does nothing until currentItem is set and its info is present in the collection.
        val item = this.currentItem ?: return
        if (!LandscapeInfoCollection.has(item.landscapeId)) return
        // The listener is dropped as soon as the info exists, so this update runs at most once per
        // registration.
        LandscapeInfoCollection.onChange.removeListener(onChangeHandler)
        val info = LandscapeInfoCollection.getOrNull(item.landscapeId) ?: return
        // A row that already has a thumbnail gets no update and no event.
        if (item.thumbnailUrl != null) return
        item.thumbnailUrl = getThumbnailUrl(info)
        Log2.logToOutputs("NativeLandscapeRepository", "handleCollectionInfoChange: info update for ${item.landscapeId}")
        val index = items.indexOf(item)
        if (index > -1) {
            changeEvent.fire(LandscapeActionItem(index, item, false, false))
        }
    }

    private fun loadItems(): List<LandscapeItem> {
        Log2.logToOutputs("NativeLandscapeRepository", "loadItems: started")
        val start = Clock.currentTimeMs()
        val ids = listOf(*NativeLandscapeIds.IDS)

        val items = ArrayList<LandscapeItem>(ids.size + 1)
        for (id in ids) {
            // Ids with no info in the collection are skipped, so the category can hold fewer rows
            // than there are native ids.
            val info = LandscapeInfoCollection.getOrNull(id) ?: continue
            val title = Strings.translate(info.manifest.name ?: throw IllegalStateException("Required value was null."))
            val viewItem = LandscapeItem("native", info.id ?: throw IllegalStateException("Required value was null."))
            viewItem.landscapeInfo = info
            viewItem.title = title
            viewItem.thumbnailUrl = getThumbnailUrl(info)
            viewItem.showTitle = title.isNotEmpty()
            updateItemState(viewItem)
            // A locked premium row hides its title outside dev mode, even when the title is not
            // empty.
            if (viewItem.isPremium and !AppBuildInfo.isDevMode()) {
                viewItem.showTitle = false
            }
            items.add(viewItem)
        }
        Log2.logToOutputs("NativeLandscapeRepository", "loadItems: finished in ${Clock.currentTimeMs() - start} ms")
        // Replaces the stored rows, so later index lookups refer to this load.
        this.items = items
        return items
    }


    override fun transform(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem("native", Strings.translate("Live landscapes"))
        val rootItems = loadItems()
        category.items.addAll(rootItems)
        list.add(category)
        return list
    }

    fun attach() {
        LandscapeInfoCollection.onChange.removeListener(onChangeHandler)
        changeEvent.removeAll()
    }

    fun setParams(params: LandscapeOrganizerParams) {
        primaryLocationId = params.locationId
        resolvedLocationId = params.resolvedLocationId
    }

    companion object {

        /**
         * A native row is stale when its landscape's new mark no longer matches the stored info;
         * the row takes the stored mark.
         */
        fun needsRefresh(item: LandscapeItem): Boolean {
            val info = LandscapeInfoCollection.getOrNull(item.landscapeId) ?: return false
            if (item.isNew == info.isNew) return false
            item.isNew = info.isNew
            return true
        }

        fun getThumbnailPath(landscapeId: String): String {
            val index = landscapeId.indexOf(".")
            var path = landscapeId.substring(index + 1, landscapeId.length)
            path = "assets://landscape/thumb/" + path + ".jpg"
            if (AppBuildInfo.isSupportedDevice()) {
                return path
            }
            return "file://" + StoragePaths.normalize(path)
        }

        /**
         * Update view item properties related to the locking of the landscape.
         * Actually these properties depend on the landscape properties (i.e. is premium)
         * and the user state (license to this landscape, paid user...).
         * @return true if changed, false otherwise
         */
        fun updateItemState(viewItem: LandscapeItem): Boolean {
            val info = viewItem.landscapeInfo ?: throw IllegalStateException("Required value was null.")
            var settingChanged = false

            val landscapesLockingDisabled = DebugOptions.isLandscapesLockingDisabled

            val lm = YoModel.licenseManager
            // A purchase is required when the user is free and the landscape is premium, unless
            // the landscape is native and all native landscapes are allowed.
            val inAppPurchaseRequired = lm.isFree() && info.isPremium() && (!info.isNative() || !lm.allNativeLandscapesAllowed())


            // With a purchase required, a nonzero trial counter shows the row through isFavorite,
            // while a zero counter marks it locked through isPremium.
            val on = inAppPurchaseRequired && (info.trialDaysCounter != 0)
            // Change detection compares the old flag with the value before the debug override is
            // applied, not with the value that gets stored.
            if (viewItem.isFavorite != on) {
                settingChanged = true
            }
            viewItem.isFavorite = on && !landscapesLockingDisabled
            val locked = inAppPurchaseRequired && (info.trialDaysCounter == 0)
            if (locked != viewItem.isPremium) {
                settingChanged = true
            }
            viewItem.isPremium = locked && !landscapesLockingDisabled
            return settingChanged
        }
    }
}
