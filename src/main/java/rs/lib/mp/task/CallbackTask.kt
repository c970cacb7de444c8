/*
 * Runs the given callback synchronously on start, then finishes the task immediately.
 */
package rs.lib.mp.task

class CallbackTask(private val callback: ()->Unit) : Task2() {
    override fun doStart() {
        callback.invoke()
        done()
    }
}
