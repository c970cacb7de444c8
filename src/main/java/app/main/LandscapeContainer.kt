package app.main

import landscape.LandscapeContext
import landscape2.Landscape
import rs.lib.mp.pixi.MpPixiRenderer
import landscape2.LandscapeView2
import placeholder.PlaceholderLandscape

/**
 * The main window's landscape side: the nest that shows the landscape ([content], which tasks
 * open landscapes and select locations in as the [viewer]), the landscape it shows, and the
 * controller that the window's pause requests go to.
 */
class LandscapeContainer(val playController: LandscapeQuasaRel) {
    val content: LandscapeView2
        get() = playController.nest

    val viewer: LandscapeView2
        get() = content

    val landscape: Landscape
        get() = content.landscape

    val landscapeContext: LandscapeContext
        get() = content.context

    val renderer: MpPixiRenderer
        get() = landscapeContext.renderer

    fun getView(): LandscapeView2 = content

    /**
     * Steps the view back: after the user zoomed or panned the landscape, back frames it as its own.
     * The placeholder shown while a landscape loads has no scene to frame.
     */
    val navigator = object : Navigator {
        override fun canGoBack(): Boolean = landscape !is PlaceholderLandscape && landscape.getScene().getUserTransform() != null

        override fun goBack() {
            landscape.getScene().setUserTransform(null)
        }
    }

    interface Navigator {
        fun canGoBack(): Boolean
        fun goBack()
    }
}
