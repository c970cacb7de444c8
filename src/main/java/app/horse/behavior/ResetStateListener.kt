/*
 * Listener that sets the horse's direction back to 0, but only when the tween reports isFinished.
 */
package app.horse.behavior

import app.horse2.HorseSprite
import app.script.MotionTween
import app.script.MotionTween.MotionListener

class ResetStateListener(private val horse: HorseSprite) : MotionListener {
    override fun onFinished(s: MotionTween) {
        if (s.isFinished) {
            this.horse.direction = 0
        }
    }
}
