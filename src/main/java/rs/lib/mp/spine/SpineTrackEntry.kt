/*
 * Wraps a native animation track entry pointer, and most accessors forward straight to the native
 * spine API. Only the time scale is also cached in Kotlin. setListener hands a Kotlin
 * SpineAnimationStateListener to native code. For each event, the companion onEvent wraps the raw
 * state and entry pointers in new wrappers and calls the listener, which passes them to the
 * caller's lambda. The companion also converts frame counts to time at 30 frames per second.
 */
package rs.lib.mp.spine

import app.core.FlagSimulator
import rs.lib.mp.pixi.MpPixiRenderer

class SpineTrackEntry(cptr: Long, renderer: MpPixiRenderer) {

	private val cptr: Long = cptr
	val renderer: MpPixiRenderer = renderer
	val isNull: Boolean = cptr == 0L

	/** The time scale last set on this entry; 1 until set. */
	fun getTimeScale(): Float {
		return _timeScale
	}

	fun setTimeScale(value: Float) {
		_timeScale = value
		FlagSimulator.nativeBridge.getSpine().trackEntrySetTimeScale(cptr, value)
	}

	/**
	 * Changed only by setTimeScale; getTimeScale never asks native code.
	 */
	private var _timeScale: Float = 1f

	fun getAnimationEnd(): Float {
		return FlagSimulator.nativeBridge.getSpine().trackEntryGetAnimationEnd(cptr)
	}

	fun setAnimationEnd(value: Float) {
		FlagSimulator.nativeBridge.getSpine().trackEntrySetAnimationEnd(cptr, value)
	}

	fun getAnimationStart(): Float {
		return FlagSimulator.nativeBridge.getSpine().trackEntryGetAnimationStart(cptr)
	}

	fun setAnimationStart(value: Float) {
		FlagSimulator.nativeBridge.getSpine().trackEntrySetAnimationStart(cptr, value)
	}

	fun getAnimationName(): String {
		return FlagSimulator.nativeBridge.getSpine().trackEntryGetAnimationName(cptr)
	}

	fun getTrackDuration(): Float {
		// Example: start 0.5 and end 2.5 give a duration of 2.0.
		return getAnimationEnd() - getAnimationStart()
	}

	fun getTrackRemainingTime(): Float {
		return FlagSimulator.nativeBridge.getSpine().trackEntryGetTrackRemainingTime(cptr)
	}

	fun getTrackTime(): Float {
		return FlagSimulator.nativeBridge.getSpine().trackEntryGetTrackTime(cptr)
	}

	fun setTrackTime(value: Float) {
		FlagSimulator.nativeBridge.getSpine().trackEntrySetTrackTime(cptr, value)
	}

	/** Track time as a fraction of the track duration, wrapped per loop. */
	fun getTrackTimeNormalized(): Float {
		// Example: track time 5 over duration 2 gives 2.5 % 1, which is 0.5. A zero duration makes
		// the result NaN.
		return (getTrackTime() / getTrackDuration()) % 1f
	}

	fun isComplete(): Boolean {
		return FlagSimulator.nativeBridge.getSpine().trackEntryIsComplete(cptr)
	}

	fun removeListener() {
		// A null listener is passed to native code in place of a listener object.
		FlagSimulator.nativeBridge.getSpine().trackEntrySetListener(cptr, renderer, null)
	}

	fun runOnComplete(lambda: () -> Unit) {
		// The callback is installed through setListener, using the same native listener call as
		// setListener and removeListener.
		setListener({ _: SpineAnimationState, type: Int, _: SpineTrackEntry, _: String ->
			// 3 is the completion event type
			if (type == 3) {
				lambda()
			}
		})
	}

	fun setAlpha(alpha: Float) {
		FlagSimulator.nativeBridge.getSpine().trackEntrySetAlpha(cptr, alpha)
	}

	fun setAnimationLast(animationLast: Float) {
		FlagSimulator.nativeBridge.getSpine().trackEntrySetAnimationLast(cptr, animationLast)
	}

	fun setDelay(delay: Float) {
		FlagSimulator.nativeBridge.getSpine().trackEntrySetDelay(cptr, delay)
	}

	fun setListener(lambda: (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit) {
		val nativeSpineApi = FlagSimulator.nativeBridge.getSpine()
		val cptr = this.cptr
		val renderer = this.renderer
		// The listener carries this entry's renderer, which the companion onEvent uses to wrap the
		// event's pointers.
		val listener = object : SpineAnimationStateListener(renderer) {
			override fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) {
				lambda(state, type, entry, name)
			}
		}
		nativeSpineApi.trackEntrySetListener(cptr, renderer, listener)
	}

	fun setLoop(loop: Boolean) {
		FlagSimulator.nativeBridge.getSpine().trackEntrySetLoop(cptr, loop)
	}

	fun setMixDuration(value: Float) {
		FlagSimulator.nativeBridge.getSpine().trackEntrySetMixDuration(cptr, value)
	}

	fun setMixTime(value: Float) {
		FlagSimulator.nativeBridge.getSpine().trackEntrySetMixTime(cptr, value)
	}

	fun setReverse(reverse: Boolean) {
		FlagSimulator.nativeBridge.getSpine().trackEntrySetReverse(cptr, reverse)
	}

	fun setShortestRotation(shortestRotation: Boolean) {
		FlagSimulator.nativeBridge.getSpine().trackEntrySetShortestRotation(cptr, shortestRotation)
	}

	fun setTrackEnd(value: Float) {
		FlagSimulator.nativeBridge.getSpine().trackEntrySetTrackEnd(cptr, value)
	}

	companion object {
		/** Frames per second used for frame/time conversions. */
		const val FPS: Float = 30f

		/**
		 * Wraps the native state and track entry pointers and forwards the event to the listener.
		 */
		fun onEvent(listener: SpineAnimationStateListener, stateCptr: Long, type: Int, entryCptr: Long, name: String) {
			val state = SpineAnimationState(stateCptr, listener.renderer)
			// A new wrapper is made for each event, so the entry given to the listener reports a
			// time scale of 1 whatever was set before.
			val entry = SpineTrackEntry(entryCptr, listener.renderer)
			listener.onEvent(state, type, entry, name)
		}

		fun frameToMs(frame: Int): Long {
			// Integer arithmetic truncates: frame 1 gives 33 ms, and frame 45 gives 1500 ms.
			return frame * 1000L / FPS.toLong()
		}

		fun frameToSeconds(frame: Int): Float {
			// Example: frame 45 gives 1.5 seconds.
			return frame / FPS
		}

		fun frameToSeconds(frame: IntRange): ClosedFloatingPointRange<Float> {
			// Both ends are converted and stay inclusive, so 0..45 becomes 0.0..1.5.
			return frame.first / FPS..frame.last / FPS
		}
	}
}
