/*
 * Runs a set of child tasks as one task. Children sit either in a pool of running or startable
 * children or in a queue of successive children that wait for the pool to empty. add() records
 * per-child params (skip-error flag and mode) keyed by uin, attaches listeners and places the
 * child. The listener lambdas post child progress, label, error and finish events onto this task's
 * thread. A handled finish removes the child from the pool, then either fails this task with the
 * child's error or pulls the next queued child, and done() runs once pool and queue are both
 * empty. doStart() starts the initial pool one child per main-thread deferrer step, and watcher
 * mode neither starts children nor fails on their errors.
 */
package rs.lib.mp.task

import i18n.Strings
import app.core.Action
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import app.telemetry.CrashReporting
import text.CharClass as L10nCharClass

/**
 * Task that contains multiple other child tasks.
 */
open class CompositeTask() : Task2() {

    /**
     * Debugging helper
     */
    private var isDebugChildTracking = false

    /**
     * True only while doInit() runs, so addToPool2 does not start children added there; doStart()
     * starts them afterwards through the start queue.
     */
    private var isInitializing = false

    /**
     * Dispatched with a NewTaskWrapper for each child that is still running right after
     * startChild() started it.
     */
    private val onNewTaskSignal = EventDispatcher()

    /**
     * Children that have dispatched a start event; updateProgress() sums only these, so a pooled
     * child that has not started contributes nothing.
     */
    private var trackedTasks = ArrayList<Task2>()
    // tasks that is running or queued to run
    internal var pool = ArrayList<Task2>()
    /**
     * Successive children waiting until the pool is empty; startNextQueued() moves them into the
     * pool one at a time, in insertion order.
     */
    private var queue: MutableList<Task2> = ArrayList()
    /**
     * Per-child params keyed by uin, holding KEY_MODE and optionally KEY_SKIP_ERROR; onChildFinish
     * throws when a pooled child has no entry here.
     */
    internal var taskDataMap =  HashMap<Int, HashMap<String, String>>()
    /**
     * When true, this task starts no children itself, removes finished children, ignores child
     * errors and cancellations on finish, and restarts itself when a child is added.
     */
    var isWatcher = false

    /**
     * Snapshot of the pool taken by doStart(); processStartQueue drains it from the front.
     */
    private var startQueue: MutableList<Task2>? = null
    internal var finishedTaskCount = 0

    private val onChildStart: (Event) -> Unit = { e: Event ->
        val task = (e as TaskEvent).task
        trackedTasks.add(task)
        if (pool.indexOf(task) ==  -1){
            // A child missing from the pool is reported but is still tracked for progress.
            CrashReporting.recordException(IllegalStateException("Task started, but it does not belong to myPool"))
        }
    }

    private val onChildProgress: (Event) -> Unit = {
        if (DebugFlags.enabled || !threadController.isBusy()) {
            threadController.post {
                if (isDisposed) {
                    CrashReporting.recordException(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
                } else {
                    updateProgress()
                }
            }
        }
    }

    private val onChildLabelChange: (Event) -> Unit = {
        threadController.post {
            updateLabel()
        }
    }

    /**
     * Re-dispatches a child's error on this task's onErrorSignal, and forwards the listener's
     * completion and retry decisions back to the child's event on the child's thread.
     */
    private val onChildError: (Event) -> Unit = onChildError@{ e: Event ->
        val n = e as TaskEvent
        val task = n.task
        val uin = task.uin
        val data = taskDataMap.get(uin)
        if (data == null) {
            CrashReporting.recordException(IllegalStateException("CompositeTask.onChildError(), data is null, task=$task"))
        } else {
            // A skip-error child with an error is not forwarded; onChildFinish also honours
            // KEY_SKIP_ERROR and continues as if it had succeeded.
            if (task.error != null && data.containsKey(KEY_SKIP_ERROR)) {
                return@onChildError
            }
        }

        // Registers a pending async response on the child's event, released by
        // completePendingResponse() in the completion callback below.
        n.pendingAsyncResponseCount += + 1
        threadController.post {
            val errorEvent = TaskEvent(TaskEvent.errorType)
            errorEvent.target = this
            this.error = task.error
            this.errorEvent = errorEvent
            errorEvent.completionCallback =  object: Action {
                override fun run() {
                    // isDone is read on this thread at completion time and only then handed to the
                    // child's thread.
                    val done = errorEvent.isDone
                    task.threadController.post {
                        if (done) {
                            n.markDone()
                        }
                        n.completePendingResponse()
                    }
                }

            }
            errorEvent.retryCallback = object: TaskEvent.RetryCallback{
                override fun onRetry(clearError: Boolean, retry: Boolean) {
                    // Drops the error this task took over from the child before passing the
                    // decision on to the child's own retry callback.
                    if (clearError) {
                        this@CompositeTask.error = null
                    }
                    task.threadController.post {
                        checkNotNull(n.retryCallback).onRetry(clearError, retry)
                    }
                }
            }

            onErrorSignal.dispatch(errorEvent)
        }
    }

    private val onChildFinish: (Event) -> Unit = { e: Event ->
        val task = (e as TaskEvent).task
        threadController.post {
            // A child restarted and added again before this finish was handled (the save
            // watcher's write transaction) finished an earlier run only: it stays in the pool.
            if (task.isRunning && pool.contains(task)) return@post
            // Detaching first means the child sends no further events here, even when the finish
            // is reported as unexpected below.
            detachListeners(task)
            if (isWatcher) {
                removeChild(task)
            }

            if (isDisposed) {
                CrashReporting.recordException(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
            } else {
                val uin = task.uin
                val data = taskDataMap.get(uin)
                // The params are removed even when the child is not in the pool.
                taskDataMap.remove(uin)
                val index = pool.indexOf(task)
                if (index == -1) {
                    // Once this task has finished, doFinish() or doCancel() have already emptied
                    // the pool, so a missing child is reported only while still unfinished.
                    if (!isFinished) {
                        CrashReporting.setStringKey("task.name", task.name)
                        CrashReporting.setStringKey("name", name)
                        CrashReporting.setBoolKey("cancelled", isCancelled)
                        CrashReporting.setBoolKey("this.disposed", isDisposed)
                        CrashReporting.recordException(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
                    }
                } else {
                    pool.removeAt(index)
                    // Counted even when this task is cancelled, but a cancelled task then returns
                    // without pulling the next queued child.
                    finishedTaskCount++
                    if(isCancelled) {
                        return@post
                    }
                    val error = task.error
                    if (data != null) {
                        // Only a child without KEY_SKIP_ERROR, in a non-watcher task, can fail
                        // this task; a child added with add(t, true) that errors goes on to
                        // startNextQueued like a successful one.
                        if (!data.containsKey(KEY_SKIP_ERROR) && !isWatcher) {
                            if (error != null) {
                                errorFinish(error)
                                return@post
                            } else if (task.isCancelled) {
                                if (!data.containsKey(KEY_SKIP_ERROR)) {
                                    errorFinish(RsError("cancelled", Strings.get("Error"), "Child cancelled, child.name=" + task.name))
                                }

                                return@post
                            }
                        }
                        // When this was the last child, startNextQueued() calls done() before
                        // doChildFinish() runs for it.
                        startNextQueued()
                        doChildFinish(task)
                    } else {
                        CrashReporting.setStringKey("task.name", name)
                        CrashReporting.setStringKey("childTask.name", task.name)
                        CrashReporting.setIntKey("childTask.hashCode", task.hashCode())
                        CrashReporting.setIntKey("childTask.uin", task.uin)
                        throw IllegalStateException("data is null")
                    }
                }
            }
        }
    }

    override fun doStart() {
        if (isDisposed) {
            CrashReporting.setStringKey("this", this.toString())
            CrashReporting.setStringKey("name", name)
            CrashReporting.recordException(IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
        }

        // doInit() may add children; while this flag is set, addToPool2 pools them without
        // starting them.
        isInitializing = true
        doInit()
        isInitializing = false

        // Returns if doInit() finished this task.
        if (isFinished) return

        finishedTaskCount = 0
        updateProgress()
        updateLabel()

        if (isFinished) return

        // With no children at all, the task completes immediately.
        if (pool.size == 0 && queue.size == 0) {
            done()
            return
        }

        // The snapshot keeps later pool changes, such as children finishing or being added during
        // startup, out of the start order.
        val list = ArrayList<Task2>(pool.size)
        var i = 0
        val l = pool.size
        while (i < l) {
            list.add(i, pool[i])
            i++
        }

        startQueue = list
        processStartQueue()
    }

    /**
     * Held as a lateinit lambda so it can enqueue itself on the deferrer.
     */
    private lateinit var processStartQueue: () -> Unit

    init {
        // Starts at most one child per call and re-enqueues itself on the main-thread deferrer, so
        // a large pool is started over several steps; after the last entry it calls
        // startNextQueued().
        processStartQueue = processStartQueue@{
            val list = startQueue
            if  (list != null) {
                if (list.size == 0) {
                    return@processStartQueue
                }

                val child = list.removeAt(0)
                // Watchers start nothing, and children already running or finished are skipped.
                if (!isWatcher && !child.isRunning && !child.isFinished) {
                    startChild(child)
                }

                // A child finishing synchronously with an error can finish this task during
                // startChild().
                if (isFinished) {
                    return@processStartQueue
                }

                if (list.size == 0) {
                    startNextQueued()
                    return@processStartQueue
                }

                if (isFinished) {
                    return@processStartQueue
                }
                checkNotNull(Clock.mainThread()).deferrer.enqueue(processStartQueue, "processStartQueue")
            }
        }
    }

    private fun attachListeners(task: Task2) {
        task.onStartSignal.add(onChildStart)
        task.onProgressSignal.add(onChildProgress)
        task.onLabelChangeSignal.add(onChildLabelChange)
        task.onErrorSignal.add(onChildError)
        task.onFinishSignal.add(onChildFinish)
    }

    fun add(task: Task2) {
        add(task, false)
    }

    fun add(task: Task2, ignoreErrors: Boolean) {
        add(task, ignoreErrors,"parallel")
    }

    /**
     * Plain add() passes "parallel"; a null mode becomes "successive", and DEBUG_ALL_SUCCESSIVE
     * forces "successive" for every call.
     */
    fun add(task: Task2, ignoreErrors: Boolean, mode: String?) {
        val data = HashMap<String, String>()
        if (ignoreErrors) {
            data.put(KEY_SKIP_ERROR, KEY_SKIP_ERROR)
        }
        var actualMode = mode
        if (DEBUG_ALL_SUCCESSIVE) {
            actualMode = "successive"
        }
        data.put(KEY_MODE, actualMode ?: "successive")
        this.add(task, data);
    }

    fun addOrNot(task: Task2?) {
        if (task != null) add(task);
    }

    fun addOrNot(task: Task2?, ignoreErrors: Boolean) {
        if (task != null) add(task, ignoreErrors)
    }

    fun addOrNot(task: Task2?, ignoreErrors: Boolean, mode: String?) {
        if (task != null) add(task, ignoreErrors, mode)
    }

    /**
     * Adding runs on this task's thread, at once when called there, so children added by doInit()
     * are in the pool before doStart() looks. A child bound to another thread is wrapped
     * in a DeferredTask. When this task is a watcher, the wrapper is started right away without
     * starting the child.
     */
    fun add(task: Task2, params: HashMap<String, String>) {
        threadController.invokeOnThread {
            if (isDisposed) return@invokeOnThread

            // A child on this task's thread is added directly; only children on other threads are
            // wrapped.
            if (task.threadController.isCurrentThread()) {
                addTask(task, params)
                return@invokeOnThread
            }

            // the task lives on another thread, wrap it
            val deferredTask = DeferredTask(task, "CompositeTask.threadSwitch for " + task.name)
            // In watcher mode the wrapper is started here, with autoStart off, because the watcher
            // never starts children itself.
            if (isWatcher) {
                deferredTask.autoStart = false
                deferredTask.start()
            }

            addTask(deferredTask, params)
        }
    }

    private fun addTask(task: Task2?, data: HashMap<String, String>) {
        if (task == null) {
            CrashReporting.recordException(IllegalStateException("CompositeTask.add(), task missing, task"))
            return
        }
        // An already finished task is silently ignored: no params are stored and it is not
        // attached as a child.
        if (task.isFinished) {
            return
        }
        val mode = data[KEY_MODE];
        // Only "successive" and "parallel" are accepted; any other mode, including null params,
        // throws.
        if (mode == "successive" || mode == "parallel" ){
        } else {
            CrashReporting.setStringKey("mode", mode)
            throw IllegalArgumentException("CompositeTask.add(), unexpected mode")
        }
        taskDataMap.put(task.uin,  data);
        addChild(task)
       // A running child enters the pool whatever its mode. A successive child enters only an
       // empty pool, for example adding A, B and C successively to an empty task pools A and
       // queues B and C, and B is pooled after A's finish.
       if (task.isRunning || "parallel" == mode) {
            if (pool.indexOf(task) != -1) {
                CrashReporting.setStringKey("", task.toString())
                CrashReporting.setStringKey("this", this.toString())
                CrashReporting.recordException(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"))
            } else {
                addToPool2(task)
            }
        } else if (mode == "successive") {
            if (pool.size == 0) {
                addToPool2(task)
            } else {
                queue.add(task)
            }
       }

       updateProgress()
       updateLabel()

       // Adding to a stopped watcher clears isFinished and starts it again.
       if (isWatcher && !isRunning)  {
           if (isFinished) isFinished = false
           start()
       }

       // Runs done() only when pool and queue are both empty, for example when addToPool2 skipped
       // the child.
       startNextQueued()
    }

    private fun addToPool2(task: Task2) {
        threadController.checkThread()
        if (isDebugChildTracking) {
            Log2.info("addToPool(), task=" + task + ", this=" + this)
        }

        if (task.isFinished) {
            CrashReporting.recordException(IllegalStateException("task is finished: ${task}, skipped"))
            return
        }

        pool.add(task)

        attachListeners(task)

        // Starts the child at once only when this task is already running, is not a watcher and is
        // past doInit(); otherwise doStart() starts it.
        if (isRunning && !isWatcher && !task.isRunning && !isInitializing) {
            startChild(task)
        }

        updateProgress()
    }

    private fun startChild(task: Task2) {
        task.start();

        // A child that finished synchronously inside start() is not announced on onNewTaskSignal.
        if (!task.isRunning) {
            return
        }

        val wrapper = NewTaskWrapper(task);
        onNewTaskSignal.dispatch(wrapper);
    }

    protected open fun doInit() {

    }

    /**
     * Unlike a finish, removal never calls startNextQueued() or done(), so removing the last child
     * leaves this task waiting.
     */
    fun remove(task: Task2) {
        if (isDisposed) {
            throw IllegalStateException("the task is disposed, task=" + this)
        }
        removeChild(task)
        taskDataMap.remove(task.uin)
        if (pool.remove(task)) {
            detachListeners(task)
        }
        queue.remove(task)
        if (pool.contains(task)) {
            CrashReporting.recordException(IllegalStateException("Pool contains task, this=" + this + ", task=" + task))
        }
        if (queue.contains(task)) {
            CrashReporting.recordException(IllegalStateException("Queue contains task, this=" + this + ", task=" + task))
        }
    }

    internal fun detachListeners(task: Task2) {
        task.onStartSignal.remove(onChildStart)
        task.onProgressSignal.remove(onChildProgress)
        task.onLabelChangeSignal.remove(onChildLabelChange)
        task.onErrorSignal.remove(onChildError)
        task.onFinishSignal.remove(onChildFinish)
    }

    override fun doNeed(): Boolean {
        // This task counts as needed while it has any pooled or queued child.
        return isNeed || pool.size != 0 || queue.size != 0
    }

    override fun doCancel() {
        if (pool.size != 0) {
            // The pool is swapped out before children are cancelled, and their listeners are
            // detached, so their finish events do not reach this task.
            val array = pool
            pool = ArrayList()

            for (task in array) {
                detachListeners(task)

                if (task.isCancellable) {
                    task.cancel()
                }
            }
        }
        queue = ArrayList()
    }

    protected override fun doFinish(e: TaskEvent) {
        threadController.checkThread();
        if (pool.size != 0) {
            // On error or cancel the remaining children are cancelled; a successful finish with
            // pooled children is only reported and leaves them running.
            if (error != null || isCancelled) {
                val array = pool
                pool = ArrayList<Task2>()
                for (task in array) {
                    detachListeners(task)
                    if (task.isCancellable) {
                        task.cancel()
                    }
                }
            } else {
                CrashReporting.recordException(IllegalStateException("CompositeTask.doFinish(), successful finishing with running tasks"))
            }
            if (pool.size != 0) {
                CrashReporting.recordException(IllegalStateException("CompositeTask.myPool.size() is not empty"))
            }

            // The queue is cleared only when the pool was non-empty.
            queue = ArrayList()
        }

        updateProgress()
    }

    override fun doAfterFinish() {
        // Unlinks every child from this task after finishing so none keeps a parent reference.
        var i = 0
        val l = children.size
        while (i < l) {
            children[i].parent = null
            i++
        }
        children.clear()
        trackedTasks.clear()
    }

    override fun progress(units: Int, total: Int) {
        // Progress is derived from children in updateProgress(); a direct call still applies but
        // is logged.
        super.progress(units, total)
        Log2.warn("CompositeTask.progress() is not expected to be called")
    }

    open fun doChildFinish(childTask: Task2) {}

    /**
     * Takes the first non-null child label in pool order; when no pooled child has one, the
     * current label is kept, and only an empty pool clears it.
     */
    internal fun updateLabel() {
        if (pool.size == 0) {
            label = null
            return
        }
        var i = 0
        val l = pool.size
        while (i < l) {
            val task = pool[i]
            val label = task.label
            if (label != null) {
                this.label = label
                return
            }
            i++
        }
    }

    /**
     * Sums units and totals of tracked children, skipping NaN units or a zero total; for example A
     * at 3/10, B with NaN and C at 5/5 give 8/15.
     */
    internal fun updateProgress() {
        var units = 0
        var total = 0
        var i = 0
        val count = trackedTasks.size

        while (i < count) {
            val task = trackedTasks[i]
            if (task.units.toFloat().isNaN() || task.totalUnits == 0) {
                i++
                continue
            }
            units += task.units.toInt()
            total += task.totalUnits
            i++
        }
        super.progress(units, total)
    }

    /**
     * Does nothing while any child is pooled; otherwise it discards finished or cancelled queued
     * tasks, removing them fully, and pools the first live one, or calls done() when none is left.
     */
    internal fun startNextQueued() {
        threadController.checkThread();

        if (pool.size == 0) {
            var nextTask: Task2? = null;
            while (queue.size != 0){
                nextTask = queue.removeAt(0);
                if (!nextTask.isFinished && !nextTask.isCancelled) {
                    break
                }
                remove(nextTask);
                nextTask = null
            }

            if (nextTask == null) {
                if (!isFinished) {
                    done()
                }
                return
            }

            if (pool.indexOf(nextTask) != -1) {
                CrashReporting.recordException(IllegalStateException("CompositeTask, task is added to the pool for the second time"))
            }

            // When cancelled, the task just taken from the queue is in neither pool nor queue and
            // is not started.
            if (isCancelled) {
                CrashReporting.recordException(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
                return;
            }


            addToPool2(nextTask);
        }
    }

    override fun toString(): String {
        var s = "CompositeTask, name=$name"
        if (pool.size == 0) {
            s += ", no children"
        } else {
            var i = 0
            val n = pool.size
            while (i < n) {
                val c = pool[i]
                s += L10nCharClass.format("\nchild=$c")
                i++
            }
        }

        return s
    }

    /**
     * Runs block as a coroutine child; if add() already started the child, because this task is
     * running and the mode is parallel, start() is not called again.
     */
    protected fun startNewCoroutineTask(block: () -> Unit) {
        val task = object : CoroutineTask(Clock.coroutineDispatcher()) {
            override fun doRun() {
                block.invoke()
            }
        }
        add(task)
        if (!task.isRunning) task.start()
    }

    companion object {
        const val KEY_SKIP_ERROR = "skipError"
        const val KEY_MODE = "mode"

        /**
         * Debug switch: when true, every add with a mode is treated as successive.
         */
        @JvmField
        var DEBUG_ALL_SUCCESSIVE = false;
    }
}
