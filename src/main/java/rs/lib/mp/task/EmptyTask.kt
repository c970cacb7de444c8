package rs.lib.mp.task

/**
 * A task with no work: it finishes, successfully, as soon as it is started.
 */
class EmptyTask : Task2() {
    override fun doStart() {
        done()
    }
}
