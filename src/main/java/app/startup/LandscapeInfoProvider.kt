/*
 * Supplies page items by looking up the LandscapeInfo for a landscape id in
 * LandscapeInfoCollection.
 */
package app.startup

import app.base2.ItemFactory
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeInfo as PageContent

class LandscapeInfoProvider internal constructor() : ItemFactory() {
    override fun createItem(landscapeId: String): PageContent {
        return LandscapeInfoCollection.get(landscapeId)
    }
}
