package app.ui3

import android.opengl.GLSurfaceView
import androidx.test.core.app.ApplicationProvider
import app.render.AndroidPixiRenderer
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAnimation
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.activity.setUpMainThread
import yo.wallpaper.PixiRendererFactory

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class TrackStackTest {

    @Test
    fun aTrackAddedAgainUnderTheSelectedNameIsShown() {
        setUpMainThread()
        // Display objects are made on a thread that has a controller, as the GL thread has.
        ThreadControllerRegistry.registerController(ThreadControllerRegistry.mainThreadController, Thread.currentThread())
        val renderer = AndroidPixiRenderer("app", GLSurfaceView(ApplicationProvider.getApplicationContext()), PixiRendererFactory())
        // The test thread stands for the GL thread.
        ReflectionHelpers.setField(renderer, "threadController", ThreadControllerRegistry.mainThreadController)
        val texture = Texture(renderer.textureManager, 0).also { renderer.textureManager.registerTexture2(it) }
        val region = TextureRegion(texture, Rectangle(0f, 0f, 1f, 1f))
        fun clip(name: String) = TextureAnimation(arrayOf(region)).also { it.name = name }

        val stack = TrackStack(arrayOf(clip("walk")))
        stack.selectTrackByName("walk")
        stack.clearTracks()
        // An equal name read afresh, as a newly loaded clip has.
        val again = clip(StringBuilder("walk").toString())
        stack.addTrack(MovieClipPlayer(again))
        assertSame(stack, again.parent)
    }
}
