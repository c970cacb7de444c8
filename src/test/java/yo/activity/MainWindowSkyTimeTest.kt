package yo.activity

import android.view.MotionEvent
import app.main.YoWindow
import app.sky.ClassicSky
import app.sky.HorizonQuads
import app.timebar.TimeBar
import gl.particles.Vector2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.QuadShape
import yo.lib.mp.model.server.WithLocalServer

/** The sky's colours follow the time the finger picks on the time bar. */
@RunWith(RobolectricTestRunner::class)
class MainWindowSkyTimeTest : WithLocalServer() {
    private fun rgb(q: QuadShape, vertex: Int) = q.colorOffsets.let { c -> (0..2).fold(0) { a, i -> a * 256 + Math.round(c[vertex * 4 + i] * 255) } }

    @Test
    fun aDragOnTheTimeBarGivesTheSkyTheColoursOfEachTimeItPasses() {
        val controller = startMainWindow { it.mainWindow.isPreloaded }
        val w: YoWindow = (controller.get().currentFragment as app.debug.MainFragment).mainWindow
        val bar = { all(w.glView.stage).filterIsInstance<TimeBar>().firstOrNull { it.isOnStage && it.isVisible && it.width > 0 } }
        val sky = { all(w.glView.stage).filterIsInstance<ClassicSky>().firstOrNull { it.isOnStage && it.isVisible } }
        val waitScreen = w.glView.waitScreenController.getWaitScreen()
        idleUntil(120000) { onGlThread(w) { bar() != null && sky() != null && !waitScreen.isVisible } == true }
        // The gradient's colours, top down, as the sky model gives them and as the sky's quads show
        // them; none while an overcast sky hides the quads.
        val colours = {
            onGlThread(w) {
                val s = sky()!!
                val quads = all(s).filterIsInstance<HorizonQuads>().single().let { all(it) }
                    .filterIsInstance<QuadShape>().filter { q -> q.name?.startsWith("quad_") == true && generateSequence<rs.lib.mp.pixi.DisplayObject>(q) { it.parent }.all { it.isVisible } }
                if (quads.isEmpty()) null else s.skyModel.gradientPoints.map { it.color } to (listOf(rgb(quads[0], 0)) + quads.map { rgb(it, 2) })
            }
        }
        val surface = (w.glView as screen.host.GlSurfaceStage).glSurfaceView
        val touch = { action: Int, p: List<Float> -> surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0)) }
        // The finger goes down on the bar's left end and moves along it to its right end.
        val points = onGlThread(w) { val b = bar()!!; (0..8).map { i -> b.localToGlobal(Vector2(b.width * (0.05f + 0.1125f * i), b.height / 2)).values().toList() } }!!
        touch(MotionEvent.ACTION_DOWN, points[0])
        for (p in points) {
            touch(MotionEvent.ACTION_MOVE, p)
            idleUntil(5000) { colours().let { it == null || it.first == it.second } }
            val (model, shown) = colours() ?: continue
            assertEquals("the sky at ${onGlThread(w) { w.getModel().momentModel.moment.localTime }}", model, shown)
        }
        touch(MotionEvent.ACTION_UP, points.last())
    }
}
