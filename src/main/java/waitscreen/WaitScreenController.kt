/*
 * Runs one WaitScreen around a CompositeTask watcher that collects the tasks being waited on, and
 * the watcher is the screen's task. showForTask shows the screen and adds and starts the task,
 * either at once or after the fade-in. When the watcher finishes, the screen hides once no tasks
 * remain, and a completed hide ends the run with finishSignal. attach makes texture reloads show
 * the screen, and stuck detection reports a watcher left unfinished.
 */
package waitscreen

import app.time.Timer
import app.core.Clock
import app.core.Log2
import app.core.LogFlags
import app.core.Action as MpRunnable
import app.telemetry.CrashReporting
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

class WaitScreenController(renderer: MpPixiRenderer) {
    /**
     * True from onStart until a completed hide, so startSignal and finishSignal each fire once per
     * run.
     */
    private var running = false
    private var attached = false
    private var stuckDetection = false
    /**
     * Exists only while stuck detection has armed it for the current watcher run.
     */
    private var stuckTimer: Timer? = null
    private val renderer: MpPixiRenderer
    @JvmField
    var startSignal: EventDispatcher
    @JvmField
    var finishSignal: EventDispatcher
    @JvmField
    var name = "empty"

    private val waitScreen: WaitScreen
    private val watcherTask: CompositeTask
    private val watcherAction: Function1<TaskEvent, Unit>
    /**
     * Used for every hide; a hide cancelled by a later show leaves the run going.
     */
    private val callbackListener: WaitScreen.DoneCallback
    private val startListener: ObjectEventListener<Any?>
    private val finishListener: ObjectEventListener<TaskEvent>
    /**
     * Returns with a log line when no run is active, so finishSignal never repeats.
     */
    private fun onFinish() {
        if (!running) {
            Log2.log("WaitScreenController.onFinish(), not running, name=" + name)
            return
        }
        running = false
        finishSignal.dispatch(null)
    }

    /**
     * After scheduleApply, the nested posts give a task added meanwhile the chance to keep the
     * screen up. A disposed screen is left alone.
     */
    private fun hideWhenIdle() {
        val threadController = waitScreen.threadController
        val deferrer = threadController.deferrer
        deferrer.scheduleApply()
        // hide after three deferred passes if no task is watched any more
        deferrer.postToThread(fun() {
            deferrer.postToThread(fun() {
                deferrer.postToThread(fun() {
                    if (waitScreen.isDisposed) {
                        return
                    }
                    if (watcherTask.children.size != 0) {
                        return
                    }
                    waitScreen.hide(this.callbackListener)
                })
            })
        })
    }

    private fun onStart() {
        if (running) {
            Log2.log("WaitScreenController.onStart(), already running, name=" + name)
            return
        }
        running = true
        startSignal.dispatch(null)
    }

    /**
     * A finished task is ignored. In immediate mode the screen jumps to full alpha, the task joins
     * the watcher, and it is started through two posts. On the screen's thread a cancelled task is
     * removed instead, and on the task's thread it starts only if it is neither finished nor
     * running.
     */
    fun showForTask(task: Task2, immediately: Boolean) {
        var immediately = immediately
        if (renderer.isContinuous()) {
            // continuous rendering always shows the wait screen at once
            immediately = true
        }
        if (task.isFinished) {
            return
        }
        if (!running) {
            onStart()
        }
        if (immediately) {
            waitScreen.showImmediately()
            watcherTask.add(task)
            waitScreen.threadController.postAction(object : MpRunnable {
                override fun run() {
                    if (task.isCancelled) {
                        watcherTask.remove(task)
                        return
                    }
                    task.threadController.postToThread {
                        if (task.isFinished || task.isRunning) {
                            return@postToThread
                        }
                        task.start()
                    }
                }
            })
            return
        }
        // Otherwise the task is added and started only in the fade-in callback, whether or not the
        // fade completed. A task cancelled or finished meanwhile is skipped, and an empty watcher
        // hides the screen again.
        waitScreen.show(object : WaitScreen.DoneCallback {
            override fun onDone(completed: Boolean) {
                if (!task.isCancelled && !task.isFinished) {
                    // Alpha below 1 here is reported as unexpected, but the task is still added.
                    if (waitScreen.alpha != 1.0f) {
                        CrashReporting.reportException(IllegalStateException("unexpected condition, this.name=" + name))
                    }
                    watcherTask.add(task)
                    if (!task.isRunning) {
                        task.start()
                    }
                }
                if (watcherTask.children.size == 0) {
                    waitScreen.hide(callbackListener)
                }
            }
        })
    }

    /**
     * The watcher is cancelled and unhooked only if attach ran.
     */
    fun dispose() {
        waitScreen.dispose()
        renderer.textureManager.changeEvent.removeEventListener(startListener)
        if (attached) {
            watcherTask.cancel()
            watcherTask.onFinishSignal.removeEventListener(finishListener)
        }
        val timer = stuckTimer
        if (timer != null) {
            if (timer.isRunning) {
                timer.stop()
            }
            stuckTimer = null
        }
    }

    fun isStuckDetectionOn(): Boolean {
        return stuckDetection
    }

    fun getWaitScreen(): WaitScreen {
        return waitScreen
    }

    fun isRunning(): Boolean {
        return running
    }

    /**
     * Detect wait screen stuck
     */
    fun setStuckDetection(value: Boolean) {
        stuckDetection = value
    }

    /**
     * Attach to renderer
     */
    fun attach() {
        // locationManager must be set here before the screen can build its location page.
        attached = true
        waitScreen.locationManager = YoModel.locationManager
        renderer.textureManager.changeEvent.addEventListener(startListener)
    }

    init {
        this.renderer = renderer
        startSignal = EventDispatcher()
        finishSignal = EventDispatcher()
        // Giving the watcher to the screen before any show makes the screen's finished flag follow
        // the watcher.
        waitScreen = WaitScreen()
        watcherTask = CompositeTask()
        watcherTask.name = "WatcherTask, " + watcherTask.name
        watcherTask.isWatcher = true
        waitScreen.setTask(watcherTask)
        // The stuck timer, created with 20000 and 1, is built once and restarted on each watcher
        // start until the watcher finishes and drops it.
        watcherAction = { _: TaskEvent ->
            if (isStuckDetectionOn()) {
                var timer = stuckTimer
                if (timer == null) {
                    timer = Timer(20000L, 1)
                    timer.event.subscribe(object : ObjectEventListener<Timer> {
                        override fun onEvent(value: Timer) {
                            val task = watcherTask
                            val log = LogFlags.readLog()
                            val text = ("\n     WaitScreen stuck, myWatcherTask...\n     " + task + "\n     log...\n     " + log
                                    + "\n     ").trimIndent()
                            // With logOnly the report is only logged. Otherwise throwErrors throws
                            // it, and without that it is stored as a crash value and reported.
                            if (LogFlags.logOnly) {
                                Log2.log(text)
                            } else {
                                if (LogFlags.throwErrors) {
                                    throw RuntimeException(text)
                                }
                                CrashReporting.setValue("text", text)
                                CrashReporting.reportException(IllegalStateException("WaitScreen stuck"))
                            }
                        }
                    })
                    stuckTimer = timer
                }
                timer.start()
            }
        }
        // Clearing stuckTimer makes the next watcher start build a fresh one.
        finishListener = object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                stuckTimer?.stop()
                stuckTimer = null
                hideWhenIdle()
            }
        }
        watcherTask.onStartSignal.add(watcherAction)
        watcherTask.onFinishSignal.addEventListener(finishListener)
        waitScreen.fadeDuration = 0.3f
        waitScreen.isVisible = true
        waitScreen.invalidate()
        callbackListener = object : WaitScreen.DoneCallback {
            override fun onDone(completed: Boolean) {
                if (!completed) {
                    return
                }
                onFinish()
            }
        }
        // On a texture change the reload task must exist. It is shown at once on the screen's
        // thread unless it finished before the post ran.
        startListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                val task = checkNotNull(renderer.textureManager.getReloadTask())
                waitScreen.threadController.postAction(object : MpRunnable {
                    override fun run() {
                        if (!task.isFinished) {
                            showForTask(task, true)
                        }
                    }
                })
                task.onFinishSignal.addEventListener(object : ObjectEventListener<TaskEvent> {
                    override fun onEvent(value: TaskEvent) {
                        task.onFinishSignal.removeEventListener(this)
                    }
                })
            }
        }
    }
}
