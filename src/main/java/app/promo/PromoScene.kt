/*
 * Base class for promo scenes that load a landscape, wait for it to be ready and then run a
 * transition. start deactivates the scene and calls the subclass's setupWeather. It then waits
 * several thread cycles through the current thread controller's deferrer before it records
 * startTime and reactivates the scene. A subclass calls loadStation from setupWeather. loadStation
 * either opens a landscape by id and continues when that task finishes, or goes straight to
 * prepareLandscape. prepareLandscape applies the debug season, preloads, and once the season is no
 * longer loading, tracks landscapeState and calls startTransition.
 */
package app.promo

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadControllerRegistry
import scene.Scene

abstract class PromoScene(controller: PromoController) : Scene() {
    protected var startTime = 0f
    private var seasonId: String? = null
    protected var controller: PromoController
    private var landscapeState = "daySwipe"
    /**
     * Added to the finish signal of each landscape opened by loadStation, so preparation starts
     * only after the open completes.
     */
    private val listener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            prepareLandscape()
        }
    }

    init {
        this.controller = controller
    }

    private fun prepareLandscape() {
        val host = controller.host
        // A null seasonId leaves the day model's debug season unchanged.
        if (seasonId != null) {
            host.momentContext.momentModel.day.debugSeasonId = seasonId
        }
        val homeView = host.glView.screen
        val task = homeView.landscape.createPreloadTask()
        task.start()
        val landscape = homeView.landscape
        // If the season has already loaded, the landscape is shown at once; otherwise the code
        // waits for the next dataChanged.
        if (!landscape.isSeasonLoading()) {
            showLandscape()
            return
        }
        landscape.dataChanged.addListener(object : EventListener {
            override fun onEvent() {
                // Removes itself first so that a later dataChanged does not show the landscape or
                // start the transition a second time.
                landscape.dataChanged.remove(this)
                showLandscape()
            }
        })
    }

    private fun showLandscape() {
        controller.host.glView.screen.landscape.trackEvent(landscapeState)
        startTransition()
    }

    protected fun loadStation(id: String?, seasonId: String?) {
        val host = controller.host
        // Stored before either branch because prepareLandscape reads it, directly or through the
        // listener.
        this.seasonId = seasonId
        if (id != null) {
            host.openLandscape(id, true).onFinishSignal.add(listener)
        } else {
            prepareLandscape()
        }
    }


    override fun start() {
        super.start()
        setActive(false)
        setupWeather()
        // Throws if the current thread has no registered controller.
        val zone = ThreadControllerRegistry.getCurrentController() ?: throw IllegalStateException("Required value was null.")
        val deferrer = zone.deferrer
        deferrer.scheduleApply()
        // let several thread cycles pass before the scene becomes active
        deferrer.postToThread {
            deferrer.scheduleApply()
            deferrer.postToThread {
                deferrer.postToThread {
                    deferrer.postToThread {
                        deferrer.postToThread {
                            startTime = System.currentTimeMillis().toFloat()
                            setActive(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from start while the scene is still inactive, before the deferred activation.
     */
    protected abstract fun setupWeather()
    protected abstract fun startTransition()
}
