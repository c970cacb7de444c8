/*
 * Spawns shooting stars at random intervals while playing and keeps track of the live ones. Each
 * timer tick creates and starts a star, then picks the next delay; every star enters the list
 * through addStar() and leaves it through removeStar().
 */
package sky.stars

import color.AlphaColor
import app.log3.AppLog
import app.core.Size
import app.random.RandomUtils
import rs.lib.mp.event.ObjectEventListener
import app.sky.Sky
import app.sky.SkyPart
import app.time.Timer
import kotlin.random.Random

class StarSpawner(sky: Sky): SkyPart(sky) {
    private var starScale = 1f
    private val stars = ArrayList<ShootingStar>()
    private val timer = Timer(1000)
    private val scratch = AlphaColor()

    private fun rescheduleTimer() {
        // The delay is normally taken from the 10–40 range and turned into milliseconds; with a 1%
        // chance it is at most 200 ms, giving a quick second star.
        var time = (RandomUtils.randomInRange(Size(10f, 40f)) * 1000).toLong()
        if (Random.nextFloat() < 0.01) {
            time = (RandomUtils.randomInRange(Size(0f, 200f))).toLong()
        }
        timer.setDelay(time)
        timer.start()
    }

    private val timerListener = ObjectEventListener<Any?> { onTick(it as Timer) }

    fun spawnStar() {
        ShootingStar(this).start()
    }

    private fun onTick(value: Timer) {
        // A NaN width means there is no layout yet, so nothing spawns, but the timer is still
        // rearmed.
        if (!width.isNaN()) {
            spawnStar()
        }
        rescheduleTimer()
    }

    fun addStar(star: ShootingStar) {
        val sunDiskAlpha = skyModel.mistCover.getAlphaColor(height, scratch).alpha
        star.alpha = 1f - sunDiskAlpha
        star.scaleX = starScale
        star.scaleY = starScale
        stars.add(star)
    }

    fun removeStar(star: ShootingStar) {
        val index = stars.indexOf(star)
        if (index == -1) {
            AppLog.warn("Star not found")
            return
        }
        stars.removeAt(index)
    }

    override fun doBeforeChildrenDispose() {
        // finish() removes the star from the list, so index 0 is always the next star; the loop
        // counts down from the starting size.
        var i = stars.size
        while (i > 0) {
            stars[0].finish()
            i--
        }
    }

    override fun onPlayChanged(v: Boolean) {
        if (timer.isRunning == v) return
        timer.isRunning = v
    }

    override fun onActiveChanged(v: Boolean) {
        if (v) {
            timer.event.addListener(timerListener)
        } else {
            timer.event.removeListener(timerListener)
        }
    }
}
