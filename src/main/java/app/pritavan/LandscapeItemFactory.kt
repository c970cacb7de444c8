package app.pritavan

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Makes the landscape items that the picker lists: one for a landscape whose info is loaded (the
 * item keeps the info), or a stub known only by its id, whose category is loaded later.
 */
object LandscapeItemFactory {
    fun create(category: String, info: LandscapeInfo): LandscapeItem {
        val item = LandscapeItem(category, info.id)
        item.landscapeInfo = info
        return item
    }

    fun create(category: String, landscapeId: String): LandscapeItem {
        return createStub(category, landscapeId)
    }
}
