package ui.landscape.holder

import app.pritavan.LandscapeItem

/**
 * What the random landscape row reports to its screen: a tap on the row, with its adapter
 * position and the landscape it stands for.
 */
interface RandomLandscapeCallback {
    fun onItemClick(position: Int, item: LandscapeItem)
}
