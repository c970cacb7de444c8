/*
 * Builds the "Nearby" category from the landscape entries in the server info of the location given
 * to setLocationInfo. That call must come before transform, because the field is lateinit. Each
 * server entry becomes a NearLandscapeViewItem whose landscape id and thumbnail are resolved
 * through LandscapeServer. The category is added only when at least one row was made.
 */
package app.landscape.author

import app.core.Clock
import app.core.Log2
import app.pritavan.CategoryViewItem
import app.pritavan.NearLandscapeViewItem
import i18n.Strings
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.ServerLocationInfo

class NearbyLandscapeRepository : LandscapeRepository2 {
    private lateinit var myLocationInfo: LocationInfo

    private fun createItems(items: Array<ServerLocationInfo.LandscapeItem>?): ArrayList<NearLandscapeViewItem> {
        val list = ArrayList<NearLandscapeViewItem>()
        // A location whose server info lists no landscapes yields an empty list, so transform
        // returns its input unchanged and adds no category.
        if (items == null) return list
        for (item in items) {
            val landscapeId = LandscapeServer.resolvePhotoLandscapeId(item.shortId)
            val viewItem = NearLandscapeViewItem(landscapeId)
            viewItem.title = item.name
            // A server entry without a short id throws here and aborts the whole load.
            viewItem.shortId = item.shortId ?: throw IllegalStateException("Required value was null.")
            viewItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(item.shortId)
            val info = LandscapeInfoCollection.getOrNull(landscapeId)
            // Every row starts hidden and unlocked. A row is marked featured only when its
            // landscape's info is already in the collection and has a manifest.
            viewItem.isHidden = true
            viewItem.hasNightView = item.hasView(LandscapeViewInfo.ID_NIGHT)
            viewItem.unlocked = true
            if (info != null && info.hasManifest) {
                viewItem.isFeatured = true
            }
            list.add(viewItem)
        }
        return list
    }

    private fun loadItems(): ArrayList<NearLandscapeViewItem> {
        val start = Clock.currentTimeMs()
        val locationInfo = myLocationInfo
        val landscapeItems = locationInfo.serverInfo.landscapeItems
        // create view items
        val items = ArrayList<NearLandscapeViewItem>()
        val viewItems = createItems(landscapeItems)
        Log2.logToOutputs("LocationLandscapeRepository", "loadItems: started. server info count ${landscapeItems?.size}")

        items.addAll(viewItems)
        Log2.logToOutputs("LocationLandscapeRepository", "loadItems: finished in ${Clock.currentTimeMs() - start} ms with ${viewItems.size} items")
        return items
    }

    override fun transform(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val near = CategoryViewItem("near", Strings.translate("Nearby"))
        val nearItems = loadItems()
        if (nearItems.isNotEmpty()) {
            near.items.addAll(nearItems)
        }
        if (nearItems.isEmpty()) return list
        list.add(near)

        return list
    }

    fun setLocationInfo(locationInfo: LocationInfo) {
        this.myLocationInfo = locationInfo
    }

}
