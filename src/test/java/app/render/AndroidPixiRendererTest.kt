package app.render

import android.opengl.GLSurfaceView
import androidx.test.core.app.ApplicationProvider
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.wallpaper.PixiRendererFactory

@RunWith(RobolectricTestRunner::class)
class AndroidPixiRendererTest {

    @Test
    fun aNewSurfaceDropsTheOldGlStateAndInitsTheStage() {
        val renderer = AndroidPixiRenderer("wallpaper", GLSurfaceView(ApplicationProvider.getApplicationContext()), PixiRendererFactory())
        val calls = ArrayList<String>()
        renderer.resizeEvent.listen { calls.add("resize") }
        renderer.initEvent.listen { calls.add("init") }
        val gl = java.lang.reflect.Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        // The GL thread's first call on a new surface (the device stand-ins answer its GL queries).
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        // Its first size call on the new surface sets the renderer up; a later one only
        // resizes it.
        renderer.onSurfaceChanged(gl, 640, 480)
        renderer.onSurfaceChanged(gl, 480, 640)
        assertEquals(listOf("resize", "init"), calls)
    }
}
