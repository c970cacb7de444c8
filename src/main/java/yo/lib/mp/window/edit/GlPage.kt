/*
 * Serves as a base for pages that work on the GL thread. glThreadController moves start and finish
 * onto that thread, where isGlRunning is set and then the doGlStart or doGlFinish hook runs.
 * Layout must be called on the GL thread, which assertThread checks, and it runs doLayout.
 */
package yo.lib.mp.window.edit

import app.tablet.WeatherHomeView
import landscape2.Landscape
import landscape2.LandscapeView2
import rs.lib.mp.pixi.QuadShape

abstract class GlPage(val title: String) : Page() {
    /**
     * This is set before each hook runs, so doGlStart and doGlFinish already see the new value.
     */
    var isGlRunning: Boolean = false

    private fun glFinish() {
        isGlRunning = false
        doGlFinish()
    }

    private fun glStart() {
        isGlRunning = true
        doGlStart()
    }

    open protected fun doGlFinish() = Unit

    open protected fun doGlStart() = Unit

    open protected fun doLayout() = Unit

    protected override fun doFinish() {
        glThreadController.invokeOnThread { glFinish() }
    }

    protected override fun doStart() {
        glThreadController.invokeOnThread { glStart() }
    }

    val glass: QuadShape
        get() = screen.glassFill

    protected val landscape: Landscape
        get() = screen.landscape

    protected val landscapeNest: LandscapeView2
        get() = screen.landscapeController.nest

    val screen: WeatherHomeView
        get() = host.win.glView.screen

    fun layout() {
        glThreadController.assertThread()
        doLayout()
    }

    fun onAfterScreenLayout() {
        glThreadController.assertThread()
        layout()
    }
}
