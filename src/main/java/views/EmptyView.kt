package views

import landscape2.Landscape
import landscape2.LandscapeView3
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * The empty scene a landscape shows until its real views are set up: a view with no parts of its
 * own. It may be shown before the landscape has its info, so it does not read the default view.
 */
class EmptyView(landscape: Landscape) :
    LandscapeView3(landscape, LandscapeViewInfo(landscape.info ?: LandscapeInfo(ID))) {

    companion object {
        const val ID = "empty"
    }
}
