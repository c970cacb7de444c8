/*
 * Lets a Task2 serve as an AsyncResources. With no task or a finished one it is ready at once;
 * otherwise whenReady subscribes to the finish signal before starting a task that has not started
 * yet.
 */
package app.core

import rs.lib.mp.task.Task2

class TaskWaiter(val task: Task2?) : AsyncResources() {
  override fun isReady(): Boolean {
    if (task == null) return true

    return task.isFinished
  }

  override fun whenReady(onReady: ReadyCallback) {
    if (task == null || task.isFinished) {
      onReady.run()
      return
    }
    task.onFinishSignal.listen {
      onReady.run()
    }
    if (!task.isStarted) task.start()
  }
}
