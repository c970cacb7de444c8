/*
 * Spawns heart sprites above a man that rise, grow and fade out once his body has an armature.
 * begin starts at once or queues the start on the body's event queue. After that, update must run
 * each frame with the elapsed time to move every heart and spawn a new one whenever the timer runs
 * out.
 */
package app.man.script

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureBitmap as Sprite
import app.random.RandomUtils

class HeartBubbles(private val man: Man) {
    private var spawnTimer = -1f
    private var spawnY = 0f
    private var riseSpeed = 1f
    private var growRate = 1f
    private var active = false
    private val hearts = ArrayList<DisplayObject>()
    private val resetCallback: () -> Unit = { resetFromCallback() }

    init {
        val s = man.landscapeVectorScale
        riseSpeed = 0.01f * s * 1.5f
        growRate = 0.00005f
    }

    private fun resetFromCallback() {
        start()
    }

    fun begin() {
        val display = man.body
        if (display.currentArmature != null) {
            start()
        } else {
            // Without an armature yet, the start is deferred to the body's event queue instead of
            // running now.
            display.eventQueue.enqueue(resetCallback)
        }
    }

    fun stop() {
    }

    private fun start() {
        spawnY = -30 * man.landscapeVectorScale
        active = true
        resetTimer()
        spawnHeart()
    }

    private fun resetTimer() {
        // A heart spawns every 1500 units of dt, and -1 marks the timer as off.
        spawnTimer = 1500f
    }

    private fun spawnHeart() {
        val s = man.landscapeVectorScale
        val landscape = man.streetLife
        val heart = checkNotNull(landscape.actorsSpriteTree).findDisplayObject("Heart") as Sprite
        heart.pivotX = heart.width / 2f

        heart.scaleX = 0.8f * s
        heart.scaleY = heart.scaleX

        man.container.addChild(heart)
        hearts.add(heart)

        // This random alpha lasts only until the next update, which sets alpha to 1 until the fade
        // begins.
        heart.alpha = RandomUtils.randomFloat(0.5f, 1f)
        heart.x = RandomUtils.randomFloat(-4f, 4f) * s
        heart.y = spawnY - 4 * s
    }

    fun update(dt: Long) {
        if (!active) return
        val s = man.landscapeVectorScale

        // Update hearts
        var i = 0
        var len = hearts.size
        while (i < len) {
            val heart = hearts[i]
            heart.y -= riseSpeed * dt
            heart.scaleX += growRate * dt
            heart.scaleY = heart.scaleX

            // At scale 1, spawnY is -30, so fading starts above y -70 and alpha reaches 0 at -90.
            // At y -80, alpha is (20 - 10) / 20 = 0.5.
            val fadeStart = spawnY - 40 * s
            var alpha = 1f
            if (heart.y < fadeStart) {
                val fadeLen = 20 * s
                alpha = (fadeLen - (fadeStart - heart.y)) / fadeLen
            }

            if (alpha < 0) {
                hearts.removeAt(i)
                // Stepping i and len back keeps the heart that has moved into this index from
                // being skipped.
                i--
                len--
                man.container.removeChild(heart)
                alpha = 0f
            }
            heart.alpha = alpha
            i++
        }

        // Spawn timer
        val timer = spawnTimer
        if (timer != -1f) {
            spawnTimer -= dt.toFloat()
            if (spawnTimer < 0) {
                spawnHeart()
                spawnTimer = -1f
                resetTimer()
            }
        }
    }
}
