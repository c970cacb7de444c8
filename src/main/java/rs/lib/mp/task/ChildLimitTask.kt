package rs.lib.mp.task

/**
 * Runs at most maxChildren children at the same time.
 * Tasks submitted above that count are queued and added one by one as children finish.
 */
class ChildLimitTask(private val maxChildren: Int) : CompositeTask() {
    private val pendingTasks = ArrayList<Task2>()

    override fun doChildFinish(childTask: Task2) {
        if (pendingTasks.isEmpty()) return
        // Queued tasks start in submission order, one per finished child, so the running count
        // stays at or below maxChildren as long as finished children leave the count.
        add(pendingTasks.removeAt(0), false)
    }

    /**
     * Adds the task as a child right away, or queues it while maxChildren children are running
     */
    fun submit(task: Task2) {
        threadController.checkThread()
        // With maxChildren zero or less, every task is queued.
        if (children.size < maxChildren) {
            add(task, false)
            return
        }
        pendingTasks.add(task)
    }
}
