package rs.lib.mp.spine

import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import rs.lib.mp.pixi.Texture
import yo.activity.rendererOnTestThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class SpineObjectTextureTest {

    @Test
    fun aSecondLoadOfTheSameSkeletonKeepsDrawingWhenTheFirstIsDisposed() {
        val renderer = rendererOnTestThread()
        // A finished load of a skeleton whose object draws with the atlas texture. Skeletons that
        // are not loaded: the Spine natives are not here.
        val first = SpineLoadTask(renderer, "assets://spine", "", emptyArray())
        val original = SpineObject(renderer)
        original.texture = Texture(renderer.textureManager, 0)
        first.obj = original
        ReflectionHelpers.setField(first, "isFinished", true)
        SpineLoadTask.loadingObjects[SpineObject.getHash(renderer, "", emptyList())] = first

        // A second load of the same skeleton is served from the first one.
        val second = SpineLoadTask(renderer, "assets://spine", "", emptyArray())
        second.start()
        val copy = checkNotNull(second.obj)
        val texture = checkNotNull(original.texture)
        assertSame(texture, copy.texture)

        original.dispose()
        assertFalse(texture.disposed)
        copy.dispose()
        assertTrue(texture.disposed)
    }
}
