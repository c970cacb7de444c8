package views

import landscape2.Landscape
import landscape2.LandscapeView3

/**
 * The empty scene a landscape shows until its real views are set up: a view with no parts of its
 * own. It is shown once the landscape has its info, and takes the size of its default view.
 */
class EmptyView(landscape: Landscape) : LandscapeView3(landscape) {

    companion object {
        const val ID = "empty"
    }
}
