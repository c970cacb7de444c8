/*
 * Picks which landscape view is shown as the scene, switching between a default view and a night
 * view by sun elevation and cross-fading between them. preloadViews builds the views and queues
 * their preload tasks. updateViews runs after light or full updates, on attach and after a night
 * preload, and decides whether the night view should fade in or out. fadeToView either swaps at
 * once on a continuous renderer or captures the night view in a ScreenTextureObject and registers
 * fadeTickListener. That listener moves fadeAlpha until it reaches 0 or 1, then settles the scene
 * and calls removeFadeDisplay; fadingView, fadeDisplay, targetVisible, fadeAlpha and
 * delayRemaining are shared by these steps.
 */
package app.landscape.nightview

import app.telemetry.CrashReporting
import math.MathUtil
import gl.particles.Vector2
import landscape.LandscapeDelta
import landscape2.LandscapePart
import landscape2.LandscapeView3
import views.EmptyView
import app.core.Log2 as Log
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.ScreenTextureObject
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeViewInfo

class DayNightViewSwitcher : LandscapePart() {

    /**
     * Stays null until preloadViews runs, and onUpdate and onAttachSetup do nothing while it is
     * null.
     */
    var defaultView: LandscapeView3? = null
    private var nightView: LandscapeView? = null
    /**
     * Non-null while a night preload is pending, so updateViews will not build or start a second
     * one.
     */
    private var nightViewLoadTask: Task? = null
    /**
     * Alpha change per elapsed millisecond, recomputed from sun elevation in every updateViews
     * call.
     */
    private var fadeSpeed = 0f
    /**
     * Set only by fadeToView and cleared by removeFadeDisplay; non-null means a fade is running.
     */
    private var fadingView: LandscapeView3? = null
    private var fadeDisplay: ScreenTextureObject? = null
    private var targetVisible = false
    /**
     * Kept between fades: it ends at 1 after a finished fade-in and at 0 after a fade-out, and a
     * new fade starts from that value.
     */
    private var fadeAlpha = 0f
    private var delayRemaining: Long = 0L

    /**
     * The fade is torn down first because removeNightView needs nightView to be non-null.
     */
    override fun onDispose() {
        if (fadingView != null) {
            removeNightView()
        }
        nightView?.let {
            if (!it.disposed) it.dispose3()
            nightView = null
        }
        nightViewLoadTask?.let {
            it.cancel()
            nightViewLoadTask = null
        }
        defaultView?.let {
            if (!it.disposed) it.dispose3()
            defaultView = null
        }
    }

    override fun onInit() {
        // A placeholder scene until preloadViews sets a real one.
        displayView(EmptyView(landscape))
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (defaultView == null) return
        if (delta.all || delta.light) {
            updateViews()
        }
    }

    fun preloadViews(landscapePreloadTask: CompositeTask) {
        val task = CompositeTask().apply {
            name = "viewsPreloadTask"
            // The once-listener refreshes the views only if the whole composite succeeded and this
            // part has not been disposed meanwhile.
            onFinishSignal.addOnceListener(object : ObjectEventListener<TaskEvent> {
                override fun onEvent(value: TaskEvent) {
                    if (!this@apply.isSuccess) return
                    if (this@DayNightViewSwitcher.disposed) return
                    updateViews()
                }
            })
        }
        val landscapeInfo = landscape.info ?: throw IllegalStateException("Required value was null.")
        check(landscapeInfo.hasManifest)
        val viewInfo = landscapeInfo.getDefaultView()
        // Records the number of views for crash reports before failing, since a default view
        // without a manifest cannot be built.
        if (!viewInfo.hasManifest) {
            CrashReporting.setIntKey("viewCount", landscapeInfo.views.size)
            throw IllegalStateException("Manifest missing")
        }
        val defaultView = LandscapeView(landscape, viewInfo)
        defaultView.name = "view.default"
        defaultView.setPanLocked(context.mode == 4)
        defaultView.init2()
        defaultView.buildPreloadTask()?.let { task.add(it) }
        this.defaultView = defaultView
        val nextLandscapeViewInfo = findNightViewInfo()
        // When the night view is wanted at start, it becomes the scene right away and its preload
        // runs in the same composite task as the default view's.
        if (nextLandscapeViewInfo != null && LandscapeViewInfo.ID_NIGHT == nextLandscapeViewInfo.id) {
            val nightView = LandscapeView(landscape, nextLandscapeViewInfo)
            this.nightView = nightView
            nightView.name = "view." + nextLandscapeViewInfo.id
            nightView.init2()
            nightView.buildPreloadTask()?.let { task.add(it) }
            displayView(nightView)
        } else {
            displayView(defaultView)
        }
        landscapePreloadTask.add(task)
    }

    @JvmName("defaultViewOrNull")
    fun getDefaultView(): LandscapeView3? = defaultView

    override fun onAttachSetup() {
        super.onAttachSetup()
        if (defaultView == null) return
        updateViews()
    }

    private fun removeNightView() {
        removeFadeDisplay()
        val view = nightView ?: throw NullPointerException("nightView is null")
        landscape.viewsLayer.removeChild2(view)
    }

    /**
     * Returns the landscape's night view info only while sun elevation is below 1.5, otherwise
     * null; it can also be null when the landscape has no night view.
     */
    private fun findNightViewInfo(): LandscapeViewInfo? {
        if (context.astro.sunMoonState.sun.elevation < 1.5) {
            val info = landscape.info ?: throw IllegalStateException("Required value was null.")
            return info.findViewById(LandscapeViewInfo.ID_NIGHT)
        }
        return null
    }

    private val nightPreloadFinishListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task
            // Cleared before anything else so that the next updateViews call can proceed past its
            // pending-task check.
            nightViewLoadTask = null
            Log.i("onNightViewPreloadFinish(), isCancelled=${task.isCancelled}, error=${task.error}")
            if (task.isSuccess)  {
               // On success and only while attached, updateViews runs again and starts the fade
               // once no preload task remains.
               if (attached) {
                   updateViews()
               }
            }
        }
    }

    /**
     * Removes both the capture and its texture sprite from their parent and unregisters the tick
     * listener; this is harmless with no fade running because every step allows null.
     */
    private fun removeFadeDisplay() {
        fadeDisplay?.let {
            val parent = it.parent
            if (!it.isDisposed) {
                it.removeContent()
                if (parent != null) {
                    parent.removeChild(it)
                }
                if (parent != null) {
                    parent.removeChild(it.textureSprite)
                }
            }
        }
        fadeDisplay = null
        fadingView = null
        context.renderer.ticker.onTick.remove(fadeTickListener)
    }

    private fun fadeToView(view: LandscapeView3, delay: Long, visible: Boolean) {
        // A running fade toward the same target is left alone, and with no fade running a night
        // view that already has the requested visibility needs nothing.
        if (fadingView != null && targetVisible == visible) return
        if (fadingView == null && visible == (nightView?.parent != null)) return
        if (view.parent == null && view.attached) {
            CrashReporting.setBoolKey("fadingView.isDisposed", view.disposed)
            CrashReporting.recordException(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
        }
        val landscape = landscape
        val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
        // Only the night view can fade; the default view always stays underneath.
        if (defaultView == view) throw IllegalStateException("Default view fade is not supported")
        val renderer = landscape.requireStage().renderer
        // A continuous renderer swaps scenes at once and renders one frame, with no fade and no
        // ticker listener.
        if (renderer.isContinuous()) {
            if (visible) {
                displayView(view)
            } else {
                displayView(defaultView)
            }
            renderer.onRenderFrame()
            return
        }
        // When a fade is already running these two writes are all that happens, so it reverses
        // direction from its current alpha.
        delayRemaining = delay
        targetVisible = visible
        if (fadingView == null) {
            fadingView = view
            val landscapeViewsLayer = landscape.viewsLayer
            // The default view is added before the fading view so that it lies beneath it; a night
            // view already in the layer is removed first to keep that order.
            if (defaultView.parent == null) {
                if (view.parent != null) {
                    Log.i("before removing fadingView")
                    landscapeViewsLayer.removeChild2(view)
                }
                landscapeViewsLayer.addChild(defaultView)
            }
            if (view.parent == null) {
                if (view.attached) {
                    CrashReporting.setBoolKey("fadingView.isDisposed", view.disposed)
                    CrashReporting.recordException(IllegalStateException("fadingView.isAttached, while its parent is null"))
                    return
                }
                landscapeViewsLayer.addChild(view)
            }
            if (!view.attached) {
                CrashReporting.setBoolKey("fadingView.hasParent", view.parent != null)
                CrashReporting.setStringKey("fadingView.name", view.name)
                CrashReporting.setBoolKey("fadingView.isPreloaded", view.isNoPreloadTask())
                throw IllegalStateException("fadingView is detached")
            }
            val fadeDisplay = ScreenTextureObject()
            fadeDisplay.name = "fadeDisplay, fadingView.name=" + view.name
            // Removing the capture from its parent in removeFadeDisplay also disposes it.
            fadeDisplay.disposeOnRemove = true
            landscapeViewsLayer.container.addChild(fadeDisplay)
            if (!view.attached) error("fadingView is detached")
            val dob = view.dob
                ?: error("fadingView.getDob() is null")
            fadeDisplay.content = dob
            // Align the captured texture with the view's global position
            val p = Vector2()
            dob.localToGlobal(p, p)
            fadeDisplay.textureSprite.y = -p.data[1]
            landscapeViewsLayer.container.addChild(fadeDisplay.textureSprite)
            // Starts at the current alpha, for example 0 after a fade-out, so a fade-in rises from
            // fully transparent.
            fadeDisplay.textureSprite.alpha = fadeAlpha
            this.fadeDisplay = fadeDisplay
            context.renderer.ticker.onTick.add(fadeTickListener)
            return
        }
        // A different view cannot start fading while another fade is still running.
        if (fadingView != view) throw IllegalStateException("fadingView is not null")
    }

    private val fadeTickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val millisecondsPassed = context.renderer.ticker.deltaMs
            val fade = fadeDisplay?.textureSprite ?: throw IllegalStateException("Required value was null.")
            val defaultView = defaultView ?: throw IllegalStateException("Required value was null.")
            val view = fadingView ?: throw IllegalStateException("Required value was null.")
            val landscapeViewsLayer: LandscapePart = landscape.viewsLayer
            var finished = false
            // While a delay remains, each tick only counts it down; with delay 1000 and 16 ms
            // ticks, alpha starts moving after about 63 ticks.
            if (delayRemaining != 0L) {
                delayRemaining -= millisecondsPassed
                if (delayRemaining < 0) {
                    delayRemaining = 0L
                }
                return
            }
            if (targetVisible) {
                // With fadeSpeed 0.001 and 16 ms ticks, alpha rises 0.016 per tick, so a full fade
                // takes about one second.
                fadeAlpha += millisecondsPassed * fadeSpeed
                if (fadeAlpha > 1f) {
                    fadeAlpha = 1f
                    // At full alpha the night view's display object goes back into the layer
                    // container, the default view is removed and the night view becomes the scene.
                    landscapeViewsLayer.container.addChild(view.dob ?: throw IllegalStateException("Required value was null."))
                    landscapeViewsLayer.removeChild2(defaultView)
                    displayView(view)
                    finished = true
                }
            } else {
                fadeAlpha -= millisecondsPassed * fadeSpeed
                if (fadeAlpha < 0) {
                    fadeAlpha = 0f
                    // At zero alpha the night view leaves the layer and the default view becomes
                    // the scene again.
                    landscapeViewsLayer.removeChild2(view)
                    displayView(defaultView)
                    finished = true
                }
            }
            fade.alpha = fadeAlpha
            // Alpha is written to the sprite before teardown, so the last frame shows the final
            // value.
            if (finished) removeFadeDisplay()
        }
    }

    private fun displayView(view: LandscapeView3) {
        landscape.setScene(view)
    }

    private fun updateViews() {
        if (!attached) return
        val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
        val sunHeight = context.astro.sunMoonState.sun.elevation
        // Maps elevation linearly from 1.5–10 onto 0.001–0.01, so elevation 5.75 gives 0.0055;
        // above 10 the speed jumps to 0.1.
        fadeSpeed = MathUtil.map(sunHeight.toFloat(), 1.5f, 10f, 0.001f, 0.01f)
        if (sunHeight > 10) {
            fadeSpeed = 0.1f
        }
        val nightViewInfo = findNightViewInfo()
        // When no night view is wanted, an existing night view fades out; otherwise the default
        // view is shown directly.
        if (nightViewInfo == null || nightViewInfo.id != LandscapeViewInfo.ID_NIGHT) {
            nightView?.let {  fadeToView(it, 0L, false) }?: displayView(defaultView)
            return
        }
        var nightView = nightView
        if (nightView == null) {
            nightView = LandscapeView(landscape, nightViewInfo)
            nightView.init2()
            nightView.name = "view.night"
            this.nightView = nightView
        }
        // A pending preload re-enters through nightPreloadFinishListener, so there is nothing to
        // do yet.
        if (nightViewLoadTask != null) return
        nightViewLoadTask = nightView.buildPreloadTask()
        Log.i("nightViewLoadTask=$nightViewLoadTask")
        var t = nightViewLoadTask
        // A needed preload is started and the default view is shown until it finishes.
        if (t != null) {
            t.onFinishSignal.addOnceListener(nightPreloadFinishListener)
            if (!t.isStarted) t.start()
            displayView(defaultView)
            return
        }
        // Without a preload task the night view must still report as preloaded before it fades in.
        if (!nightView.isNoPreloadTask()) {
            return
        }
        // Entrance mode 0 waits 1000 ms before the fade-in; any other mode starts it on the next
        // tick.
        fadeToView(nightView, if (nightViewInfo.manifest.entranceMode == 0) 1000 else 0, true)
    }

    companion object
}
