package app.guide2

import app.main.YoWindow
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.options.GeneralOptions

/**
 * The inspector tutorial: the home screen's inspector folder pulses until the user taps it (or
 * its full view is already open). Then the tutorial is marked complete in GeneralOptions and
 * [onComplete] fires once. Runs on the window's GL thread.
 */
class InspectorTutorial(private val win: YoWindow) {
    val onComplete = EventDispatcher2()
    private var running = false
    private var highlighted = false

    private val selectionListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            finish()
        }
    }

    fun start() {
        if (running) return
        val folder = win.glView.screen.inspectorFolderController.inspectorView
        if (folder.isFullViewActive) {
            complete()
            return
        }
        running = true
        folder.selectionSignal.addEventListener(selectionListener)
        if (folder.stage != null) {
            folder.skin.startHighlight()
            highlighted = true
        }
    }

    fun stop() {
        if (!running) return
        running = false
        val folder = win.glView.screen.inspectorFolderController.inspectorView
        folder.selectionSignal.removeEventListener(selectionListener)
        if (highlighted) {
            highlighted = false
            folder.skin.stopHighlight()
        }
    }

    private fun finish() {
        if (!running) return
        stop()
        complete()
    }

    private fun complete() {
        GeneralOptions.isTutorialInspectorComplete = true
        onComplete.dispatch()
    }
}
