/*
 * Debug actions that drive the main fragment and its YoWindow: opening tabs, guides, landscape
 * cards, and a landscape list scrolled to one entry. Each public method runs on its own. runTests
 * starts a location manager load and a GL-thread readiness hook only when the debug flag is set.
 * It logs its finished message right after starting them, without waiting for either.
 */
package app.debug

import app.main.YoWindow
import app.core.DebugFlags
import app.guide.MainGuideController
import app.guide.NewLandscapesGuide
import app.core.Log2
import v4.Logger
import yo.activity.guide.AndroidGuideController
import yo.activity.guide.GuideStep
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManagerLoadTask

class TestController(private val fragment: MainFragment) {
    private val mainWindow: YoWindow
        get() = fragment.mainWindow

    fun noop() {
    }

    fun runTests() {
        if (DebugFlags.isDebug) {
            loadLocations()
            mainWindow.glThreadController.onReady { }
        }
        Logger.info("TestController", "test: finished!")
    }

    fun openTab1() {
        val flags = DebugFlags
        navigateToTab(1)
    }

    private fun navigateToTab(index: Int) {
        // Does nothing when the fragment has no landscapeStartListener; an error passed to the
        // callback is only logged.
        fragment.landscapeStartListener?.navigateTo(index) { e -> Log2.i("testAppUpdate(), callback, error=$e") }
    }

    fun openGuide() {
        // Relies on openLandscapeTask holding an AndroidGuideController; any other value makes
        // this cast throw.
        val controller = mainWindow.openLandscapeTask as AndroidGuideController
        val step = GuideStep(controller)
        // The step is forced, repeatable and skippable, so it can be shown again whenever this is
        // called.
        step.forceShow = true
        step.isRepeatable = true
        step.isSkippable = true
        controller.showGuide(step)
    }

    fun openOceanLandscape() {
        fragment.landscapeCardController.openLandscapeCard("com.yowindow.ocean", null)
    }

    fun openCommentsLandscape() {
        val url = "http://landscape." + YoModel.rootDomain +
                "/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.landscapeCardController.openLandscapeFromUrl(url)
    }

    fun scrollToLandscape() {
        val id = "http://landscape." + YoModel.rootDomain + "/l/2866"
        val options = HashMap<String?, Any?>()
        options.put("extra_scroll_to_landscape", id)
        options.put("extra_scroll_to_middle", true)
        // Runs before openPritaVan, whose options name the landscape to scroll to and set the
        // scroll-to-middle flag.
        fragment.onBeforeNativeWindowOpen2()
        fragment.mainWindow.openPritaVan(id, options)
    }

    /** The debug menu's "Test 2": runs the test set again. */
    fun test2() {
        runTests()
    }

    /** Starts the new landscapes guide with its welcome dialog, whatever landscapes are new. */
    fun showNewLandscapesGuide() {
        val guides = mainWindow.guideFeature as MainGuideController
        val guide = NewLandscapesGuide(guides)
        guide.setOpenWelcomeDialog(true)
        guides.startGuide(guide)
    }

    private fun loadLocations() {
        val model = YoModel
        val locationManager = model.locationManager
        val t = LocationManagerLoadTask(locationManager)
        // Started and not awaited, so runTests carries on before loading ends.
        t.start()
    }
}
