/*
 * A start/stop lifecycle for a container part tied to an App, activated on construction.
 * Subclasses supply onStart, onStop and onSetCallback. start and stop throw on repeated calls, and
 * stop dispatches a null event to listeners of getEvents.
 */
package base

import app.theme.App
import rs.lib.mp.event.EventDispatcher
import app.ui3.ContainerPart

abstract class Ticker(view: App) : ContainerPart() {
    private var running = false
    var paused = false
    protected var view: App
    private val events = rs.lib.mp.event.EventDispatcher()

    init {
        this.view = view
        this.setActive(true)
    }

    fun stop() {
        if (!running) {
            throw Error("Not running")
        }
        // onStop runs before running is cleared, so if onStop throws, the ticker stays marked as
        // running.
        onStop()
        running = false
        events.dispatch(null)
    }

    fun getEvents(): EventDispatcher {
        return events
    }

    fun setCallback(callback: () -> Unit) {
        onSetCallback(callback)
    }

    protected abstract fun onStop()

    fun start() {
        if (running) {
            throw Error("Already running")
        }
        onStart()
        running = true
    }

    protected abstract fun onStart()

    protected abstract fun onSetCallback(callback: () -> Unit)
}
