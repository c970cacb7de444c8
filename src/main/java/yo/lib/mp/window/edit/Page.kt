/*
 * Gives each wizard page a start/finish lifecycle guarded by isRunning. start sets the flag and
 * then calls doStart. finish calls doFinish, clears the flag and dispatches onFinish with the
 * error, or null. host must be assigned before start, since subclasses and glThreadController read
 * it.
 */
package yo.lib.mp.window.edit

import app.core.Log2
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.thread.ThreadController

abstract class Page {

    lateinit var host: EditLandscapeController

    var isRunning = false
    private set

    val onFinish = EventDispatcher()

    var isNextButtonRequired = true
    var showTitle = true
    var showUpButton = true

    /**
     * cancel and done both dispatch a null error, so listeners cannot tell them apart.
     */
    fun cancel() {
        finish(null)
    }

    fun done() {
        finish()
    }

    protected abstract fun doStart()

    protected abstract fun doFinish()

    /**
     * Calling finish twice, or before start, throws, so a page must end exactly once per start.
     */
    fun finish(e: RsError? = null) {
        Log2.log("AuthorLandscape.Wizard", "finish " + this)
        if (!isRunning) throw Error ("Not running")
        doFinish()
        isRunning = false
        onFinish.dispatch(e)
    }

    val glThreadController: ThreadController get() = host.win.glThreadController

    fun start() {
        Log2.log("AuthorLandscape.Wizard", "start " + this)
        if (isRunning) throw Error ("Already running")
        isRunning = true
        doStart()
    }

}
