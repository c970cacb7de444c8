/*
 * Guides the user to pick a fixed home location and completes once the location manager reports
 * one. On start it subscribes to location changes and, on the window thread, starts the header
 * title bar's initial search, keeping that button in buttonController. A timer is started on
 * resume while no home is set and stopped on pause; its tick repeats the search only while
 * buttonController is still null. Finishing unsubscribes, stops the timer and clears
 * buttonController on the window thread.
 */
package app.guide2

import app.core.Log2
import app.header.HeaderLocationButton
import app.time.Timer
import app.telemetry.CrashReporting
import yo.lib.mp.model.YoModel
import rs.lib.mp.event.ObjectEventListener

class InitialLocationSearchGuide(host: GuideController) : Guide(host) {
    private val locationListener: ObjectEventListener<Any>
    private var buttonController: HeaderLocationButton? = null
    private val timer3 = Timer(5000, 1)
    private val timerListener = TimerListener(this)

    init {
        timer3.onTick.add(timerListener)
        locationListener = object : ObjectEventListener<Any> {
            override fun onEvent(event: Any) {
                // Any location change is checked, but only a fixed home id completes the guide.
                val locationId = YoModel.locationManager.getFixedHomeId()
                if (locationId != null) {
                    onHomeSelected()
                }
            }
        }
    }

    private fun onHomeSelected() {
        Log2.info("InitialLocaitonSearchGuide.onHomeSelected()")
        complete()
    }

    override fun doDispose() {
    }

    override fun doFinish() {
        YoModel.locationManager.onChange.remove(locationListener)

        if(timer3.isRunning()) {
            timer3.stop()
        }
        val win = window
        win.threadController.post {
            // Cleared on the same thread that sets it, and skipped once the guide is disposing.
            if (isDisposing) return@post
            if (buttonController != null) {
                buttonController = null
            }
        }
    }

    override fun doPaused() {
        timer3.stop()
    }

    override fun doResumed() {
        if (YoModel.locationManager.getFixedHomeId() == null) {
            timer3.reset()
            timer3.start()
        }
    }

    override fun doStart() {
        val locationManager = YoModel.locationManager
        if (locationManager.getFixedHomeId() != null) {
            // A home that is already set is reported as unexpected, and the guide completes at
            // once without subscribing.
            CrashReporting.recordException(IllegalStateException("InitialLocationSearchGuide.doStart(), homeId is already selected"))
            complete()
            return
        }
        locationManager.onChange.add(locationListener)
        val win = window
        win.threadController.post {
            if (isDisposing) return@post
            if (buttonController != null) {
                // A button already held here throws RuntimeException, because only one initial
                // search should start from doStart.
                throw RuntimeException("unexpected state, myButtonController != null")
            }
            val headerController = root.headerBar
            val button = checkNotNull(headerController.getTitleBar())
            button.startInitialSearch()
            buttonController = button
        }
    }

    private class TimerListener(private val host: InitialLocationSearchGuide) : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            host.window.threadController.post {
                if (host.isDisposing) return@post
                // A held button means the search is already running, so the tick does nothing.
                if (host.buttonController != null) return@post
                val headerController = host.root.headerBar
                val button = checkNotNull(headerController.getTitleBar())
                button.startInitialSearch()
                host.buttonController = button
            }
        }
    }
}
