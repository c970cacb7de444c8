/*
 * Runs the window's inspector tutorial as a TimerGuide and completes when that tutorial signals
 * onComplete. Launch posts to the window thread to subscribe and start; the listener removes
 * itself and posts complete() to the main thread unless the guide is cancelled or disposing.
 * ourInstance tracks the live instance: init reports an overlap and doDispose clears it.
 */
package app.guide2

import app.core.Clock
import app.telemetry.CrashReporting

class InspectorTutorialGuide(host: GuideController) : TimerGuide(host) {
    private val readyListener = ReadyListener()

    override fun onLaunch() {
        val host = window
        host.threadController.post {
            if (this@InspectorTutorialGuide.isDisposing) return@post
            val inspector = host.inspectorTutorial
            inspector.onComplete.addListener(readyListener)
            inspector.start()
        }
    }

    override fun doDispose() {
        super.doDispose()
        ourInstance = null
    }
    
    private inner class ReadyListener: rs.lib.mp.event.EventListener {
        override fun onEvent() {
            if (isDisposing) return
            val host = window
            host.inspectorTutorial.onComplete.remove(this)
            Clock.mainThreadController.post {
                if(isCancelled) return@post
                if(isDisposing) return@post
                complete()
            }
        }
    }
    
    companion object {
        private var ourInstance: InspectorTutorialGuide? = null
    }

    init {
        if (ourInstance != null) {
            CrashReporting.recordException(IllegalStateException("ourInstance is not null"))
        }
        ourInstance = this
    }
}
