/*
 * Base for train vehicles that have an engine loop sound and a horn, with subclasses supplying the
 * sound paths and volumes. The loop sound is created lazily on first use. Every tick, and every
 * time isPlay is switched on, the loop's stereo pan and volume are recomputed from the train's
 * screen position, speed and x. On stage entry a horn may also be queued to sound once, when the
 * train passes the middle of the view.
 */
package app.train

import app.sound.LoopingSound
import app.sound.SoundManager
import math.MathUtil
import landscape2.LandscapeView3
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

abstract class AbstractTrainVehicle(
    train: Train,
    landscapeView: LandscapeView3,
    dob: DisplayObject
) : TrainVan(train, landscapeView, dob) {

    /**
     * NaN means no horn is queued; otherwise this is the x the train must pass before the horn
     * sounds.
     */
    private var pendingStopX: Float = Float.NaN
    private val soundHolder = lazy {
        SoundManager.create(landscapeView.context.soundManager, getLoopSoundPath())
            .apply { volume = getLoopVolume() }
    }

    protected abstract fun getLoopSoundPath(): String
    protected abstract fun getHornSoundPath(): String
    protected abstract fun getHornVolume(): Float
    protected abstract fun getLoopVolume(): Float

    private fun computeSpeedFactor(): Float {
        // Full loudness is reached at a vx of 0.2 times the view scale; e.g. scale 2 gives
        // maxSpeed 0.4, so vx 0.2 yields factor 0.5.
        val maxSpeed = landscapeView.getScale() * 0.2f
        return MathUtil.mapClamped(train.vx, 0f, maxSpeed, 0f, 1f)
    }

    private fun getSound(): LoopingSound = soundHolder.value

    private fun startSound() {
        train.playSound(getHornSoundPath(), getHornVolume())
    }

    private fun updateSoundPosition(): Float {
        // Screen x 0 maps to pan -1 and the view's right edge to +1; positions outside the view
        // are clamped.
        val pan = ((train.screenX / landscapeView.landscape.viewWidth) * 2 - 1)
        getSound().balance = min(1f, max(-1f, pan))

        val volume = getLoopVolume() * computeSpeedFactor()
        val x = train.x
        // Fade-in as the train enters from the left: x going from -totalLength to 0 raises the
        // level from 0 to the speed-scaled volume.
        val leftProgress = MathUtil.mapClamped(
            x,
            0 - train.totalLength,
            0f,
            0f, volume
        )
        val width = landscapeView.landscape.viewWidth.toFloat()
        // Fade-out past the right edge, starting from the fade-in level; e.g. width 1000 and
        // length 400 give full volume at x 500, half at x 1200 and silence from x 1400.
        val finalVolume = MathUtil.mapClamped(
            x,
            width,
            train.totalLength + width,
            leftProgress, 0f
        )
        getSound().volume = finalVolume
        return x
    }

    override fun doDispose() {
        super.doDispose()
        getSound().dispose()
    }

    override var isPlay: Boolean
        get() = super.isPlay
        set(value) = setPlayValue(value)

    override fun onStageAddedHook() {
        super.onStageAddedHook()
        // One vehicle in five queues a horn at the view's horizontal centre.
        if (Random.nextFloat() < 0.2) {
            pendingStopX = landscapeView.landscape.viewWidth / 2f
        }
    }

    override fun onPress() {
        startSound()
    }

    private fun setPlayValue(value: Boolean) {
        super.isPlay = value
        // Pan and volume are refreshed before unmuting so the loop starts at the right level;
        // switching off only mutes the loop.
        if (value) updateSoundPosition()
        val sound = getSound()
        sound.setMuted(!value)
        if (value) sound.start()
    }

    override fun tick(timeMs: Long) {
        updateSoundPosition()
        val currentX = train.x
        // Sound the horn once when the train passes the marked point
        if (!pendingStopX.isNaN() && (currentX - pendingStopX) * train.directionSign > 0f) {
            pendingStopX = Float.NaN
            startSound()
        }
        super.tick(timeMs)
    }
}
