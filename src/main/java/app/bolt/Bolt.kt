package app.bolt

import app.sound.SoundManager
import app.time.Timer
import rs.lib.mp.event.ObjectEventListener

/**
 * One-shot timed sequence: a start callback, then an end callback after startTime, then optional
 * sound after endTime.
 */
class Bolt(val baseValue: Float, timerPeriod: Long, private val startTime: Long, private val endTime: Long) {
	var startListener: Listener? = null
	var endListener: Listener? = null
	var finishListener: Listener? = null
	var volume = 0f
	private var phase = 0
	private val timer: Timer
	val id = (idCounter++).toString()
	var soundName: String? = null
	@JvmField
	var phaseOffset = 0f
	var pan = 0f
	var soundManager: SoundManager? = null
	val isInPhaseTwo: Boolean
		get() = phase == 2

	fun finish() {
		doFinish()
	}

	/**
	 * Phase 2 still reports end here, so a bolt finished early always pairs start with end.
	 */
	private fun doFinish() {
		timer.stop()
		timer.tickEvent.remove(onTick)
		if (phase == 2) {
			endListener?.onPhaseChanged(this)
		}
		finishListener?.onPhaseChanged(this)
	}

	/**
	 * Must be called to begin; phase restarts at 0 and the timer runs once per delay.
	 */
	fun reset() {
		phase = 0
		timer.tickEvent.add(onTick)
		timer.start()
	}

	abstract class Listener {
		abstract fun onPhaseChanged(bolt: Bolt)
	}

	init {
		timer = Timer(timerPeriod, 1)
	}

	// Phases advance 0 -> 2 -> 3 -> 4 on each timer tick
	private val onTick = object : ObjectEventListener<Timer> {
		override fun onEvent(value: Timer) {
			val soundName = soundName
			when (phase) {
				0 -> {
					phase = 2
					startListener?.onPhaseChanged(this@Bolt)

					timer.setDelay(startTime)
					timer.reset()
					timer.start()
				}

				2 -> {
					phase = 3
					endListener?.onPhaseChanged(this@Bolt)

					// Without a sound name there is no sound to play, so the bolt finishes right after
					// the end callback.
					if (soundName == null) {
						doFinish()
						return
					}

					timer.setDelay(endTime)
					timer.reset()
					timer.start()
				}

				3 -> {
					phase = 4
					// The sound name checked in phase 2 is assumed unchanged by this tick.
					soundManager?.startSound(checkNotNull(soundName), volume, pan, 0)
					doFinish()
				}
			}
		}
	}

	companion object {
		/**
		 * Shared across all bolts to give each a unique id string, starting at 1.
		 */
		private var idCounter = 1L
	}
}
