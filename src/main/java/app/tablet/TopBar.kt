/*
 * Skinned container that reports its private title as style name.
 */
package app.tablet

import rs.lib.mp.ui.SkinnedContainer

class TopBar: SkinnedContainer(null) {
    override fun getStyleName(): String = title
    private var title = "TopBar"

    companion object TopBarCompanion {

    }
}
