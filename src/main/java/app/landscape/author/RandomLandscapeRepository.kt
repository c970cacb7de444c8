/*
 * Supplies the "Random" category: a single row with the fixed id #random, whose thumbnail follows
 * the random controller's active landscape. transform returns a new list with the category
 * appended and leaves its argument unchanged. updateThumbnail refreshes that one row later.
 */
package app.landscape.author

import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeItem
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

class RandomLandscapeRepository : LandscapeRepository2 {
    var randomEnabled = false

    override fun transform(list: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        val viewItem = CategoryViewItem("random", Strings.translate("Random"))
        if (randomEnabled) {
            // randomEnabled only flags the category as new; the row is added either way.
            viewItem.isNew = true
        }
        val landscapeViewItem = LandscapeItem("random", "#random")
        landscapeViewItem.thumbnailUrl = getCurrentThumbnailUrl()
        val items = ArrayList<LandscapeItem>(1)
        items.add(landscapeViewItem)
        viewItem.items = items
        return list + viewItem
    }

    fun getActiveLandscapeId(): String? {
        val controller = YoModel.landscapeManager.randomController
        val currentId = controller.currentId
        val nextId = controller.nextId
        // prefer the next id once the current one has expired
        return if (controller.isCurrentExpired && nextId != null) {
            nextId
        } else currentId
    }

    private fun getCurrentThumbnailUrl(): String? {
        // there is no current id yet
        val id = getActiveLandscapeId() ?: return null
        return LandscapeServer.resolvePhotoThumbnailUrl(
            LandscapeServer.getShortId(id)
        )
    }


    /**
     * Expects the category's first row to be the LandscapeItem built by transform; an empty
     * category throws.
     */
    fun updateThumbnail(categoryViewItem: CategoryViewItem) {
        (categoryViewItem.items[0] as LandscapeItem).thumbnailUrl = getCurrentThumbnailUrl()
    }
}
