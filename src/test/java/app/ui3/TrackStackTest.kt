/*
 * Checks that TrackStack shows a track added after its tracks were cleared when the clip's name
 * equals the selected name, even as a different String instance. Being shown is read as the new
 * clip's parent being the stack. Textures come from a renderer bound to the test thread.
 */
package app.ui3

import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAnimation
import rs.lib.mp.pixi.TextureRegion
import yo.activity.rendererOnTestThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class TrackStackTest {

    @Test
    fun aTrackAddedAgainUnderTheSelectedNameIsShown() {
        val renderer = rendererOnTestThread()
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
