package rs.lib.mp.task

/**
 * A task whose whole work runs at once, on the thread that starts it: start runs [doRun] and then
 * finishes the task, unless [doRun] already ended it with errorFinish. [getResult] gives what the
 * run made.
 */
abstract class SimpleTask : Task2() {
    protected abstract fun doRun()

    open fun getResult(): Any? = null

    override fun doStart() {
        doRun()
        if (!isFinished && !isCancelled && error == null) {
            done()
        }
    }
}
