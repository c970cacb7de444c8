/*
 * Animates fading sparks as children of this container, driven by the renderer's frame timer
 * between start and stop. Each spark keeps its life phase, 0 to 1, in its data field. Every tick
 * advances the phases, sets alpha and scale from them, moves finished sparks to a random spot, and
 * adds new ones up to maxCount. When initialTimer is not -1 the run counts down, winds its sparks
 * down in the last lifetime, and stops.
 */
package app.landscape.ui2

import app.scene.WeatherStage
import app.time.Ticker
import app.ui3.ContainerPart
import landscape.LandscapeContext
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureBitmap as Sprite
import java.util.ArrayList
import kotlin.math.abs
import kotlin.random.Random

class SparkEmitter(val landscapeContext: LandscapeContext) : ContainerPart() {
    private lateinit var ticker: Ticker
    private var running = false
    lateinit var sparkSymbol: String
    var lifetime = 3000L
    var spawnInterval = 1000L
    var maxAlpha = 0.45f
    var maxCount = 10
    var minScale = 3f
    var maxScale = 7f
    /**
     * -1 means run until stop is called; otherwise it is the run length in milliseconds, which
     * start copies into sparkTimer.
     */
    var initialTimer = -1L

    private var spawnTimer = -1L
    private var sparkTimer = -1L


    private var removeOnStop: Boolean = true

    private val tickListener = object : ObjectEventListener<Any?> {
        private fun onTick(deltaTime: Long) {
            // Frame time is capped at 100 ms so a long stall does not push sparks far through
            // their life.
            var dt = landscapeContext.renderer.frameTimer.deltaMs
            if (dt > 100) dt = 100

            var arr: MutableList<DisplayObject>? = null
            for (i in 0..<children.size) {
                val child = children[i]
                // Phase grows by dt/lifetime; with lifetime 3000 and dt 30 it grows by 0.01.
                var ph = child.data as Float + dt.toFloat() / lifetime.toFloat()
                if (ph > 1) {
                    // Close to the end of the run, finished sparks are dropped instead of respawned
                    if (sparkTimer != -1L && sparkTimer < lifetime) {
                        if (arr == null) {
                            arr = ArrayList()
                        }
                        arr.add(child)
                        continue
                    }
                    placeSpark(child as Sprite)
                    ph = 0f
                }
                child.data = ph
                // Alpha rises to maxAlpha at phase 0.5 and falls back to 0; at phase 0.25 it is
                // 0.5 * 0.45 = 0.225. Scale grows linearly from minScale to maxScale.
                val alpha = (1 - abs(ph - 0.5f) * 2) * maxAlpha
                val scale = minScale + (maxScale - minScale) * ph
                child.scaleX = scale
                child.scaleY = scale
                child.alpha = alpha
            }

            // Removal waits until the index loop ends so the children list does not shrink under
            // it.
            arr?.forEach {
                removeChild(it)
            }

            // A new spark comes every spawnInterval/maxCount ms (100 ms with the defaults), and
            // none come during the final lifetime of a timed run.
            if (children.size < maxCount && (sparkTimer == -1L || lifetime < sparkTimer)) {
                if (spawnTimer == -1L) {
                    spawnTimer = spawnInterval / maxCount
                }
                if (spawnTimer != -1L) {
                    spawnTimer -= dt
                    if (spawnTimer < 0) {
                        spawnTimer = -1L
                        addSpark()
                    }
                }
            }

            if (sparkTimer != -1L) {
                sparkTimer -= dt
                if (sparkTimer <= 0) {
                    stop()
                }
            }
        }

        override fun onEvent(e: Any?) {
            onTick((e as Number).toLong())
        }

    }

    private fun placeSpark(sprite: Sprite) {
        sprite.x = sprite.getWidth() / 2 + Random.nextFloat() * (getWidth() - sprite.getWidth())
        sprite.y = Random.nextFloat() * getHeight()
    }

    /**
     * Takes the sprite named by sparkSymbol from the shared sprite tree, so sparkSymbol must be
     * set before start.
     */
    private fun addSpark() {
        val ws = WeatherStage.instance
        val tree = ws.sceneState.landscapeShareTask.spriteTree ?: throw IllegalStateException("Required value was null.")
        val sprite = tree.findDisplayObject(sparkSymbol) as Sprite
        sprite.color = 0xffffff
        sprite.pivotX = sprite.getWidth() / 2f
        sprite.pivotY = sprite.getWidth() / 2f
        sprite.scaleX = this.scale
        sprite.scaleY = this.scale
        placeSpark(sprite)
        sprite.data = 0f
        sprite.alpha = 0f
        addChild(sprite)
        Log2.info("spark added, count=${children.size}")
    }

    fun stop() {
        running = false
        ticker.onTick.remove(tickListener)
        if (removeOnStop) {
            parent?.removeChild(this)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        if (running) stop()
    }

    /**
     * Needs a stage, and adds the first spark at once instead of waiting for the spawn timer.
     */
    fun start() {
        running = true

        sparkTimer = initialTimer
        stage ?: throw IllegalStateException("Required value was null.")
        ticker = landscapeContext.renderer.frameTimer
        ticker.onTick.add(tickListener)

        if (children.size < maxCount) addSpark()
    }
}
