package app.main

import app.core.Clock
import app.core.DebugFlags
import app.core.Action
import app.flags.AppBuildInfo
import app.orientation2.OrientationTracker
import app.theme.App
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import landscape.LandscapeContext
import landscape2.BaseLandscapeController
import landscape2.Landscape
import landscape2.LandscapeTouchController
import landscape2.LandscapeView2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GeneralOptions

/**
 * Landscape controller of the main window.
 */
class LandscapeQuasaRel(
    private val view: App,
    host: LandscapeView2,
    landscapeContext: LandscapeContext,
) : BaseLandscapeController(host, landscapeContext) {
    /**
     * A single instance lets stop remove the same listener that start added.
     */
    private val eggHuntListener = EggHuntSaveListener(host)

    init {
        context.name = "Window"
        context.clipMode = "clip"
        context.frame = view.windowHeight
        // The context is locked in every build except dev mode.
        context.setLocked(!AppBuildInfo.isDevMode())
    }

    override fun start(landscape: Landscape) {
        super.start(landscape)
        nest.name = "Window.host"
        context.eggHunt.onChange.add(eggHuntListener)
    }

    override fun stop() {
        val eggHunt = context.eggHunt
        // The guard makes stop harmless when start never added the listener.
        if (eggHunt.onChange.has(eggHuntListener)) {
            eggHunt.onChange.remove(eggHuntListener)
        }
        // The listener is detached before the base controller stops.
        super.stop()
    }

    override fun onPrepare() {
        // Parallax is off whenever banners are enabled, even if the option is on.
        val parallax: Boolean = GeneralOptions.parallax.isEnabled && !DebugFlags.bannersEnabled
        // In dev mode the unlocked state set in init is kept.
        if (AppBuildInfo.isDevMode()) {
            return
        }
        val finalParallax = parallax
        // The lock is applied on the nest's thread, not the caller's.
        nest.threadController.postAction(object : Action {
            override fun run() {
                nest.context.setLocked(finalParallax)
            }
        })
    }

    override fun getPresenter(): OrientationTracker? {
        return view.win.accelerometerController.presenter
    }

    /**
     * One pause request for the landscape; each is undone by one [releasePause]. The base counts
     * the requests (resume adds one and stops play, pause takes one off and plays at zero).
     */
    fun requestPause() = resume()

    fun releasePause() = pause()

    /** The touches on the landscape: drags, pinches and time scrolls. */
    val touchController: LandscapeTouchController
        get() = nest.getTouchController()

    /**
     * Defaults to a no-op, so callers can invoke it without a null check.
     */
    var changeCallback: (String, Boolean) -> Unit = { _: String, _: Boolean -> }

    /**
     * Saves the egg hunt state to the options on the main thread whenever it changes.
     */
    private class EggHuntSaveListener(
        private val host: LandscapeView2,
    ) : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            val eggHunt = host.context.eggHunt
            val map = LinkedHashMap<String, JsonElement>()
            eggHunt.writeJson(map)
            // The JSON is built on the event's thread. Only the options write is posted.
            val jsonString: String = JsonUtils.toJsonStringNonNull(JsonObject(map))
            val saveAction: () -> Unit = {
                EggHuntOptions.jsonString = jsonString
            }
            // EggHuntOptions is written on the main thread, after this handler returns.
            Clock.mainThreadInstance().post(saveAction)
        }
    }
}
