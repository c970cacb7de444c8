/*
 * Lifecycle base for scripts. start() marks the script started and running, fires the start
 * dispatcher and runs the onStart/doStart hooks. If the script is still running after that, it
 * subscribes to the ticker, so each tick goes to the sub-script first and then to onTick/doTick.
 * finish() and cancel() end the run, call their hooks and notify through both callback and
 * finishDispatcher with one shared FinishEvent. The field named parent holds the single sub-script
 * started by runSubScriptWithCallback, and cancel and enabled changes are passed on to it.
 */
package app.script

import app.core.Log2
import app.time.Ticker
import kotlin.jvm.functions.Function1
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener

abstract class MotionTween {

	/**
	 * The tick listener was added to the old ticker's dispatcher, and finish() removes it from the
	 * current one, so swapping tickers mid-run is refused.
	 */
	open var ticker: Ticker? = null
		set(value) {
			if (running) {
				Log2.e("Script is already running, skipped, script=$this")
				return
			}
			field = value
		}
	@JvmField
	var callback: MotionListener? = null
	var handler: Function1<MotionTween, Unit>? = null
		set(value) {
			if (field == value) return
			field = value
			// handler, onFinishCallback and finishedListener all write the same callback slot, so
			// the last one set replaces the others.
			callback = value?.let { h -> MotionListener { h(it) } }
		}

	private var startTrace: Exception? = null
	private var finishTrace: Exception? = null

	@JvmField
	var cancelled = false
	@JvmField
	var running = false
	var isKeepTicking = false
	open var enabled = true
		set(value) {
			if (field == value) return
			field = value
			parent?.enabled = value
			onEnabledChanged(value)
		}

	private var started = false
	@JvmField
	protected var parent: MotionTween? = null

	@JvmField
	var startDispatcher = EventDispatcher()
	@JvmField
	var finishDispatcher = EventDispatcher()

	val onStartSignal: EventDispatcher
		get() = startDispatcher

	val onFinishSignal: EventDispatcher
		get() = finishDispatcher

	val finished: EventDispatcher
		get() = finishDispatcher

	var onFinishCallback: MotionListener?
		get() = callback
		set(value) {
			callback = value
		}

	var finishedListener: MotionListener?
		get() = callback
		set(value) {
			callback = value
		}

	val isRunning: Boolean
		get() = running

	val isCancelled: Boolean
		get() = cancelled

	@set:JvmName("assignIsEnabled")
	var isEnabled: Boolean
		get() = enabled
		set(value) {
			enabled = value
		}

	@JvmName("assignTicker")
	fun setTicker(value: Ticker?) {
		ticker = value
	}

	@JvmName("assignEnabled")
	fun setEnabled(value: Boolean) {
		enabled = value
	}
	private val finishEvent = FinishEvent(this, "finish")

	private var order: Float

	private var createTrace: Exception

	init {
		// The shared counter gives instances increasing orders: the first created gets 0f, the
		// next 1f.
		order = counter++
		createTrace = Exception()
	}

	private val tickListener = object : ObjectEventListener<Long> {
		override fun onEvent(value: Long) {
			tick(value)
		}
	}

	/**
	 * There are three cases. A script that never started is marked cancelled and notified at once,
	 * with no hooks. A script that started but is not running is left alone. A running script
	 * cancels its sub-script, runs the cancel hooks, then finishes. Repeat calls only log.
	 */
	fun cancel() {
		if (cancelled) {
			Log2.e("Script.cancel(), already cancelled, this=$this")
			return
		}
		if (!started) {
			cancelled = true
			callback?.onFinished(this)
			finishDispatcher.fire(finishEvent)
			return
		}
		if (!running) return
		cancelled = true
		val subScript = parent
		if (subScript != null && subScript.running) {
			subScript.cancel()
		}
		onCancel()
		doCancel()
		// A cancel hook may already have finished the script, and finishing again would log an
		// unexpected call.
		if (!running) return
		finish()
	}

	val isActive: Boolean
		get() = started && !cancelled

	val isStarted: Boolean
		get() = started

	/** True once the script has been cancelled: callbacks that arrive later are ignored. */
	val disposed: Boolean
		get() = cancelled

	/** True once the script has started ([isStarted]). */
	val initialized: Boolean
		get() = started

	/**
	 * True once the script has run to its end, and false while it runs or after a cancel.
	 */
	val isFinished: Boolean
		get() = started && !running && !cancelled

	fun isComplete(): Boolean = isFinished

	protected open fun onCancel() {
	}

	/** Stops the script for good: a running one is cancelled. */
	open fun dispose() {
		if (running) cancel()
	}

	// Subclasses hook into cancel, finish, tick and start under these names as well as the on- ones.
	protected open fun doCancel() {
	}

	protected open fun doFinish() {
	}

	protected open fun doTick(elapsedMs: Long) {
	}

	protected open fun doStart() {
	}

	protected open fun finish() {
		val ticker = ticker
		// The tick listener is detached before the running check, so even a stray call stops
		// ticks.
		ticker?.dispatcher?.removeListener(tickListener)
		finishTrace = Exception()
		if (!running) {
			Log2.e("Script.finish(), unexpected call, the script is not running")
			return
		}
		// running is cleared before the hooks and notifications, so listeners see isFinished, and
		// a listener calling start() is not taken as a restart of a running script.
		running = false
		onFinish()
		doFinish()
		callback?.onFinished(this)
		finishDispatcher.fire(finishEvent)
	}

	protected open fun onFinish() {
	}

	protected fun runSubScript(script: MotionTween?) {
		runSubScriptWithCallback(script, null)
	}

	protected fun runSubScriptWithCallback(script: MotionTween?, listener: MotionListener?) {
		if (script == null) {
			Log2.e("Script.runSubScript(), script missing")
			return
		}
		val previous = parent
		// Cancelling the previous sub-script fires its finish listener while parent still points
		// to it, which clears the slot before the new script takes it.
		previous?.cancel()
		parent = script
		script.finishDispatcher.addOnceListener(object : ObjectEventListener<FinishEvent> {
			override fun onEvent(value: FinishEvent) {
				// Only the current sub-script may clear the slot, so a replaced script's later
				// finish leaves the new one in place.
				if (script == parent) {
					parent = null
				}
				// The listener hears only a normal end, never a cancel.
				if (listener != null && !script.cancelled) {
					listener.onFinished(script)
				}
			}
		})
		script.start()
		// A sub-script that finished inside its own start() has already cleared the slot, so no
		// enabled state is copied.
		if (parent == null) return
		script.enabled = enabled
	}

	/**
	 * Called on each loop when time has passed.
	 */
	fun tick(elapsedMs: Long) {
		// A disabled script skips the tick unless isKeepTicking is set. The sub-script advances
		// before this script's own hooks.
		if (!enabled && !isKeepTicking) return
		parent?.tick(elapsedMs)
		onTick(elapsedMs)
		doTick(elapsedMs)
	}


	protected open fun onTick(elapsedMs: Long) {
	}

	protected open fun onStart() {
	}

	protected open fun onEnabledChanged(enabled: Boolean) {
	}

	open fun start() {
		startTrace = Exception()
		if (running) {
			Log2.e("Script is already running, cancelled.")
			// Restarting a running script cancels it first, so finish notifications for the old
			// run fire before the new run begins.
			cancel()
		}
		started = true
		cancelled = false
		running = true
		startDispatcher.fire(finishEvent)
		onStart()
		doStart()
		val ticker = ticker
		// The script subscribes only if the start hooks did not already finish or cancel it;
		// otherwise the listener would stay attached after the end.
		if (running) ticker?.dispatcher?.addListener(tickListener)
	}

	fun interface MotionListener {
		fun onFinished(script: MotionTween): Unit
	}

	class FinishEvent(@JvmField var script: MotionTween, type: String): Event(type)

	companion object {
		private var counter = 0f
	}
}
