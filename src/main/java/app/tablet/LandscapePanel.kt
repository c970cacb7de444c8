/*
 * Ties the landscape panel's loading controller to the window's pause state. On stage add, the
 * panel subscribes to the window's resume and pause events and syncs once. Each sync reads whether
 * the view is paused and applies the result on the GL thread, so the loading controller is enabled
 * only while the view is not paused.
 */
package app.tablet

import app.core.Clock
import app.theme.App

class LandscapePanel(screen: WeatherHomeView) : app.landscape.ui2.LandscapePanel(screen.landscapeController.nest) {
    override fun getPanelName() = "AppLandscapePanel"
    private var view: App = screen.view
    private var visible = true

    private val landscapeChangeListener2: () -> Unit = { syncVisibility() }
    private val panelChangeListener: () -> Unit = { syncVisibility() }

    companion object {

    }

    /**
     * The subscriptions and the first sync run as a task posted to the thread controller, not
     * during the stage-add call itself.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        Clock.getThreadController().post {
            view.win.resumeEvent.add(landscapeChangeListener2)
            view.win.pauseEvent.add(panelChangeListener)
            syncVisibility()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Clock.getThreadController().post {
            view.win.resumeEvent.remove(landscapeChangeListener2)
            view.win.pauseEvent.remove(panelChangeListener)
        }
    }

    private fun syncVisibility() {
        val paused = view.isPaused()
        view.win.glThreadController.post {
            setVisibleState(paused)
        }
    }

    private fun setVisibleState(value: Boolean) {
        // Duplicate values are skipped, so applyVisibility runs only on changes; because visible
        // starts true, an initial paused state triggers no update.
        if (this.visible == value) return
        this.visible = value
        applyVisibility()
    }

    private fun applyVisibility() {
        this.loadingController.isEnabled = !this.visible
    }
}
