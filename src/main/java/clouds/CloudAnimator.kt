/*
 * Loads the cloud texture atlas on demand and triggers extra cloud effects in the sky's cloud
 * field, either on request or from a random-interval timer. The timer runs only while the clouds
 * are visible and the scene is active. Each tick shows one effect and re-arms the timer with a
 * fresh random delay. Visibility follows the landscape context and is rechecked on every full
 * change. Requests go through runWhenReady, which starts the atlas load the first time and hands
 * the atlas to the field's disposer before running the waiting action.
 */
package clouds

import app.core.Size
import app.random.RandomUtils
import app.time.Timer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import landscape.LandscapeDelta

class CloudAnimator(val cumulusBox: SkyClouds) {

    private var cloudsVisible = false
    private var sceneActive = false

    /**
     * Its delay is replaced by scheduleTimer before every start.
     */
    private val timer = Timer(1000)
    private var loader: TextureAtlasLoadTask? = null
    /**
     * Only the action from the request that started the load is kept here; it runs after a
     * successful load.
     */
    private var pendingAction: Runnable? = null

    fun dispose() {
        this.timer.tickEvent.removeListener(this.timerListener)
        this.cumulusBox.context.changeEvent.removeListener(this.weatherListener)
        this.loader?.cancel()
    }

    private fun setCloudsVisible(visible: Boolean) {
        if (this.cloudsVisible == visible) return
        this.cloudsVisible = visible
        updateTimer()
    }

    fun setSceneActive(value: Boolean) {
        if (this.sceneActive == value) return
        this.sceneActive = value
        updateTimer()
    }

    fun hideWhenReady() {
        runWhenReady(hideAction)
    }

    fun showWhenReady() {
        runWhenReady(showAction)
    }

    private val host: CloudField
        get() = this.cumulusBox.getCloudField();

    // Runs the task once the atlas is loaded, starting the load on first use
    private fun runWhenReady(task: Runnable) {
        // While the load is running the task is dropped, not queued, and after a failed load every
        // later request is ignored; only a finished loader with no error runs the task at once.
        val loader = this.loader
        if (loader == null) {
            loadClouds(task)
            return
        } else if (loader.isRunning) {
            return
        } else if (loader.error != null) {
            return
        }
        task.run()
    }

    private fun hasCloudySky(): Boolean {
        // Any other clouds value counts as not cloudy.
        val value = this.cumulusBox.context.momentModel.weather.sky.clouds.value
        return value == "partlyCloudy" || value == "fair" || value == "mostlyCloudy"
    }

    private val showAction: Runnable = object : Runnable {
        override fun run() {
            this@CloudAnimator.host.getDisposer().spawnAny()
        }
    }

    private val hideAction: Runnable = object : Runnable {
        override fun run() {
            // Staggered spawning happens only under a partly cloudy, fair or mostly cloudy sky and
            // while the field is playing.
            if (!this@CloudAnimator.hasCloudySky() || !this@CloudAnimator.host.isPlay) return
            val host = this@CloudAnimator.host
            val disposer = host.getDisposer()
            disposer.spawnStaggered()
        }
    }

    private fun loadClouds(task: Runnable) {
        // A second call cannot start another load, and the first pending action wins.
        if (this.loader != null) return
        this.pendingAction = task
        val renderer = this.cumulusBox.requireStage().renderer
        var atlasTask = TextureAtlasLoadTask(renderer, "landscape/sky/amelie_clouds", 4)
        atlasTask.onFinishCallback = this.loadListener
        atlasTask.start()
        this.loader = atlasTask
    }

    private val loadListener: Task.OnFinishCallback =
        object: Task.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                val t = this@CloudAnimator.loader ?: throw IllegalStateException("Required value was null.")
                // A cancelled or failed load leaves the disposer without an atlas and drops the
                // pending action.
                if (t.isCancelled || t.error != null) return
                this@CloudAnimator.host.getDisposer().atlas = t.requireAtlas()
                val p = this@CloudAnimator.pendingAction
                p?.run()
            }
        }

    private fun scheduleTimer() {
        // The random value times 1000 becomes the delay passed to setDelay; for example, 12.5
        // becomes 12500.
        val millis = (RandomUtils.randomInRange(Size(0f, 2400f)) * 1000).toLong()
        this.timer.setDelay(millis)
        this.timer.start()
    }

    private fun updateTimer() {
        val active = this@CloudAnimator.cloudsVisible && this@CloudAnimator.sceneActive
        // Nothing happens when the timer already matches the wanted state, so a running timer is
        // not restarted with a new delay.
        if (this.timer.isRunning() == active) {
            return
        } else if (active) {
            scheduleTimer()
        } else {
            this.timer.stop()
        }
    } 

    private val timerListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            this@CloudAnimator.showWhenReady()
            // Rescheduling after each tick turns the single delay into a chain of random
            // intervals.
            this@CloudAnimator.scheduleTimer()
        }
    }

    private val weatherListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            val delta = (event as DeltaEvent).delta as LandscapeDelta
            // Only full changes update visibility; partial deltas are ignored here.
            if (delta.all) {
                this@CloudAnimator.setCloudsVisible(this@CloudAnimator.cumulusBox.context.isVisible())
            }
        }
    }

    init {
        this.timer.tickEvent.addListener(this.timerListener)
        val landscape = this.cumulusBox.context
        landscape.changeEvent.addListener(this.weatherListener)
        this.setCloudsVisible(landscape.isVisible())
    }

    companion object {
    }

}
