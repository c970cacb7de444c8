package rs.lib.mp.gl.actor

import app.script.MotionTween
import rs.lib.mp.pixi.PixiEvent

abstract class Actor2dScript (actor: Actor) : MotionTween()  {
	var actor: Actor = actor

	/** Runs when the script starts. */
	open fun run() {
	}

	override fun onStart() {
		run()
	}

	open fun onEvent2(e: PixiEvent) {
	}

	protected open fun onEventPropagated(e: PixiEvent) {
	}

	/**
	 * Script events are routed only to onEvent2; onEventPropagated runs only through
	 * propagateEvent.
	 */
	fun handleEvent(e: PixiEvent) {
		onEvent2(e)
	}

	// Parent scripts see the event before this one does.
	open fun propagateEvent(e: PixiEvent) {
		val parent = parent
		if (parent is Actor2dScript) parent.propagateEvent(e)
		onEventPropagated(e)
	}

}
