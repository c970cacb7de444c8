package yo.wallpaper

import android.graphics.PixelFormat
import android.os.Looper
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import android.opengl.GLSurfaceView
import yo.activity.idleUntil
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class WallpaperTest : WithLocalServer() {

    @Test
    fun theWallpaperMakesAnEngineWithItsGlViewStartsItsPreloadAndItsSceneStarts() {
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        // The system attaches the engine to its connection (a home-screen one, not a preview), then
        // creates it with the engine's own surface holder.
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val connection = unsafe.allocateInstance(Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper"))
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", connection)
        engine.onCreate(engine.surfaceHolder)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, engine.glView.renderMode)
        assertTrue(engine.preloadTask!!.isStarted)
        assertNotNull(engine.view)
        assertNotNull(engine.controller)
        // The system gives the engine its surface and size and shows it; the GL view's render
        // thread then runs the renderer, which builds the stage and the wallpaper's wait screen.
        engine.onSurfaceCreated(engine.surfaceHolder)
        engine.onSurfaceChanged(engine.surfaceHolder, PixelFormat.RGBA_8888, 320, 470)
        engine.onVisibilityChanged(true)
        var stage: rs.lib.mp.pixi.PixiStage? = null
        val deadline = System.currentTimeMillis() + 30000
        while (stage?.children.isNullOrEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
            stage = runCatching { engine.renderer.stage }.getOrNull()
        }
        assertTrue(stage is app.scene.WeatherStage)
        assertTrue(stage!!.children.isNotEmpty())
        val glThread = (engine.glThreadController as rs.lib.mp.thread.AbstractAndroidThreadController).getThread()
        val glErrors = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
        glThread.setUncaughtExceptionHandler { _, e -> glErrors.add(e) }

        // The preload ends with the home's landscape active on the screen and the wait screen
        // hidden; the model has the server's current weather for the home.
        val waitScreen = engine.view.waitScreenController.getWaitScreen()
        val temperature = { engine.glModel.momentModel.weather.temperature.value }
        val active = { runCatching { engine.view.screen.getLandscape().isActive() }.getOrDefault(false) }
        idleUntil(60_000) { active() && !waitScreen.isVisible && !temperature().isNaN() }
        assertTrue(glErrors.toString(), active())
        assertFalse(glErrors.toString(), waitScreen.isVisible)
        assertEquals(server.currentTemperature(yo.lib.mp.model.YoModel.locationManager.resolveId("#home")!!), temperature(), 1.5f)

        // Hidden, the landscape stops playing; shown again, it plays on.
        val playing = {
            val read = CountDownLatch(1)
            var play: Boolean? = null
            engine.glThreadController.post { play = engine.view.screen.landscapeController.nest.isPlay; read.countDown() }
            read.await(1, TimeUnit.SECONDS)
            play
        }
        engine.onVisibilityChanged(false)
        idleUntil(10_000) { playing() == false }
        assertEquals(false, playing())
        engine.onVisibilityChanged(true)
        idleUntil(10_000) { playing() == true }
        assertEquals(true, playing())

        // A landscape controller stopped before the main thread runs its start's settings task
        // leaves no settings listener on the options; the main looper waits while the GL thread
        // starts and stops it.
        val (parked, go, made) = List(3) { CountDownLatch(1) }
        var stopped: landscape2.BaseLandscapeController? = null
        engine.glThreadController.post {
            parked.countDown()
            go.await()
            val nest = landscape2.LandscapeView2(engine.landscapeContext)
            stopped = object : landscape2.BaseLandscapeController(nest, engine.landscapeContext) {
                override fun getPresenter(): parallax.LandscapePresenter? = null
                override fun onPrepare() {}
            }.apply { start(nest.landscape); stop() }
            made.countDown()
        }
        idleUntil(10_000) { parked.count == 0L }
        go.countDown()
        assertTrue(made.await(5, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(yo.lib.mp.model.YoModel.options.onChange.containsListener(ReflectionHelpers.getField(stopped, "settingsListener")))

        // The system destroys the engine on the main thread (Engine.detach: hidden, surface gone,
        // onDestroy); the model, made on the GL thread, is disposed with it.
        val location = engine.glModel.location
        engine.onVisibilityChanged(false)
        engine.onSurfaceDestroyed(engine.surfaceHolder)
        engine.onDestroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(location.isDisposed)
        glThread.join(5000)
        assertTrue(glErrors.toString(), glErrors.isEmpty())
    }
}
