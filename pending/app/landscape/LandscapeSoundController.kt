package app.landscape

import app.sound.LoopingSound
import app.sound.SoundManager
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import app.time.SoundEventQueue
import wind.DynamicWindModel
import landscape.LandscapeContext
import landscape.LandscapeDelta
import yo.lib.mp.gl.sound.AmbientSoundController
import yo.lib.mp.gl.sound.EventSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController
import yo.lib.sound.PondSoundController
import kotlin.math.max
import kotlin.math.min

class LandscapeSoundController(private val landscapeContext: LandscapeContext, windModel: DynamicWindModel) {
	private val soundScape: SoundContext
	private val windSound: WindSoundController
	private val ambientSound: AmbientSoundController
	private val pondSound: PondSoundController
	private val eventSound: EventSoundController
	private val brookLoop: LoopingSound

	private fun updateSounds() {
		soundScape.update()
		windSound.start()
		val temperature = soundScape.temperature
		// the brook is silent when the temperature is known and at or below -2
		var brookAmplitude = if (temperature.isNaN() || temperature > -2) {
			1f
		} else {
			Float.NaN
		}
		val brookIsOn = !brookAmplitude.isNaN()
		if (brookIsOn) {
			// The amplitude is always 1 here, so the volume ends up fixed at 0.2; the clamp keeps
			// it within 0 to 1 if the amplitude ever changes.
			brookAmplitude = min(1f, max(0f, brookAmplitude * 0.2f))
			brookLoop.rate = 1f
			brookLoop.volume = brookAmplitude
		}
		// The loop is updated before the pause state is set, whether or not it is playing.
		brookLoop.update()
		brookLoop.setPaused(!brookIsOn)
		ambientSound.update()
		pondSound.update()
		eventSound.update()
	}

	fun stop() {
		// The listener is removed before anything is disposed, so a late change event cannot
		// update disposed controllers.
		landscapeContext.changeEvent.remove(stateListener)
		brookLoop.dispose()
		windSound.dispose()
		soundScape.release()
	}

	fun start() {
		landscapeContext.changeEvent.add(stateListener)
		updateSounds()
	}

	fun setMuted(v: Boolean) {
		soundScape.setPlaying(!v)
	}

	private val stateListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
		override fun onEvent(value: Event) {
			// Weather and full changes need a refresh, and so does any moment change, because
			// temperature can shift with time.
			val d = (value as DeltaEvent).delta as LandscapeDelta
			if (d.all || d.weather) {
				updateSounds()
			} else if (d.momentDelta != null) {
				updateSounds()
			}
		}
	}

	/**
	 * Every controller shares one SoundContext, which must exist and have its queue before they
	 * are built.
	 */
	init {
		val soundManager = landscapeContext.soundManager
		soundScape = SoundContext(soundManager, landscapeContext)
		// The queue is set right after the context is created and before any controller uses it.
		soundScape.soundQueue = SoundEventQueue()
		windSound = WindSoundController(soundScape, windModel)
		ambientSound = AmbientSoundController(soundScape)
		pondSound = PondSoundController(soundScape)
		eventSound = EventSoundController(soundScape)
		brookLoop = SoundManager.create(soundManager, "core/brook_loop.ogg")
	}
}
