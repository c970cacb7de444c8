package app.theme

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.flags.AppBuildInfo
import app.main.LandscapeContainer
import app.main.MomentModelHolder
import app.main.StartupController
import app.main.WindowBridge
import app.main.YoWindow
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.thread.ThreadController
import app.scene.WeatherStage
import app.tablet.AppTabletScreenController
import app.tablet.PhoneScreen
import app.tablet.WeatherHomeView
import screen.TvScreen
import waitscreen.WaitScreenController

abstract class App(val win: YoWindow, private val clientItem: String) {
    private var started = false

    val clientItemState = MomentModelHolder(clientItem)

    abstract val renderer: MpPixiRenderer

    val stage: WeatherStage
        get() = renderer.stage as WeatherStage

    val yoStage: WeatherStage
        get() = stage

    val tasks: ThreadController
        get() = renderer.threadController

    val windowHeight: Int
        get() = win.appState

    val winHandler: host.AppHost
        get() = win.nativeUi

    /** The renderer's thread, where the stage and its screens run. */
    val threadController: ThreadController
        get() = tasks

    /** The window's location and moment, which the screen shows. */
    val locationModel: MomentModelHolder
        get() = clientItemState

    val eventDispatcher = EventDispatcher()

    /**
     * The window's safe-area insets in stage pixels: the system bars above (top) and below
     * (bottom) the screen, which the layouts keep their bars clear of.
     */
    val insets = SafeInsets()

    class SafeInsets {
        var top = 0f
        var bottom = 0f
    }

    lateinit var screen: WeatherHomeView

    /** The screen's landscape: its nest, the landscape shown and the controller that pauses it. */
    val landscapeContainer: LandscapeContainer
        get() = screen.landscapeContainer

    /** The window's app state: 1 the app, 2 a window without the app's controls (the dream), 3 TV. */
    val displayMode: Int
        get() = win.appState

    /** The same landscape side, as the screen's controllers reach it. */
    val landscapeHost: LandscapeContainer
        get() = landscapeContainer
    lateinit var waitScreenController: WaitScreenController

    private val stageListener = ObjectEventListener { _: Any? -> layoutScreen() }

    val isDisposing: Boolean
        get() = tasks.isDisposed()

    /** The window is paused (in the background or covered). */
    fun isPaused(): Boolean = win.isPaused

    fun start(preloadTask: StartupController) {
        started = true
        // Dev builds use the tablet screen, production builds the phone screen, and all others the
        // app tablet screen.
        // The TV window ("tvApp") gets the TV screen.
        screen = if (win.clientItem == "tvApp") TvScreen(this) else if (AppBuildInfo.isDevMode()){
             AppTabletScreenController(this)
        }
        else if (AppBuildInfo.isProduction()){
             PhoneScreen(this)
        }
        else {
            AppTabletScreenController(this)
       }
        // Index 0 puts the screen behind every other stage child.
        stage.addChildAt(screen, 0)
        screen.preload(preloadTask)
        onPreload(preloadTask)
        layoutScreen()
        // The first layout runs directly. Later stage events then lay the screen out again.
        stage.sizeChanged.addListener(stageListener)
    }

    protected abstract fun onPreload(preloadTask: StartupController)

    fun stop() {
        // The landscape controller is made in the screen's preload, which start runs.
        if (started) screen.landscapeController.stop()
        onStop()
        // The stage listener is added only in start, so it is removed only if start ran. onStop
        // runs either way.
        if (started){
            stage.sizeChanged.removeListener(stageListener)
        }
    }

    protected abstract fun onStop()

    protected fun onEvent3(e: PixiEvent) {
    }

    protected fun dispatchEvent(e: PixiEvent) {
        onEvent3(e)
        eventDispatcher.fire(e)
    }

    private fun layoutScreen() {
        val w = stage.width
        val h = stage.height
        Log2.logInfo("YoGlView.layout(), stageWidth=$w, stageHeight=$h")
        val scrh = if (DebugFlags.rewardsEnabled) w else h
        screen.setSize(w.toFloat(), scrh.toFloat())
        screen.update()
    }

    fun loadWeather() {
        // Must be called on the main thread. The check runs before the location model is read.
        Clock.mainThreadInstance().checkThread()
        val model = clientItemState.location
        if (model.mainId == null) {
            throw RuntimeException("Location is not initialized yet, App.isDisposing=" + isDisposing)
        }
        val weather = model.weather
        weather.loadWeather(true, 0L, true)
        // The pendingWeatherTask check stops repeated calls from starting more than one reload
        // loop.
        if (YoWindow.debugFlagsStatic && pendingWeatherTask == null) {
            // Reloads the current weather every 5 seconds
            val task = object : Runnable {
                override fun run() {
                    weather.current.loadWeather(true, 0L, true)
                    // Reschedules itself every 5000 ms. pendingWeatherTask is never cleared, so
                    // the loop keeps running once started.
                    tasks.postDelayed({ run() }, 5000L)
                }
            }
            pendingWeatherTask = task
            task.run()
        }
    }

    private var pendingWeatherTask: Runnable? = null
}
