/*
 * Builds a landscape import task from a URI and opens the imported landscape in the main window
 * once the task finishes. The builder uses the URI string as the landscape id and attaches a
 * listener to the task's finish signal. The listener checks the result and cancels any running
 * alarm task. It then starts an open task, shown behind the wait screen, and posts selection of
 * the landscape to the main thread.
 */
package app.debug

import android.net.Uri
import app.landscape.transfer.LandscapeImportTask
import landscape2.OpenLandscapeTask
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import v4.AppContext

class ImportLandscapeTask internal constructor(private val uri: Uri, val fragment: MainFragment) : TaskBuilder {
  override fun build(): Task2 {
    val landscapeId = uri.toString()
    val task = LandscapeImportTask(landscapeId)
    task.onFinishSignal.add(ImportLandscapeListener(task, fragment))
    return task
  }

  class ImportLandscapeListener internal constructor(private val task: LandscapeImportTask, private val fragment: MainFragment) : ObjectEventListener<Any?> {
    override fun onEvent(e: Any?) {
      onImportFinished(e as TaskEvent)
    }

    fun onImportFinished(event: TaskEvent) {
      val landscapeId = task.result
      // The result check comes before the cancellation check, so a cancelled task with no result
      // is logged as an error.
      if (landscapeId == null) {
        Log2.error("landscape import error")
        return
      }
      if (task.isCancelled) return
      if (fragment.isViewDestroyed) return
      val runningTask = fragment.getAlarmTask()
      // A running alarm task is cancelled before the new landscape is opened.
      if (runningTask != null && runningTask.isRunning) {
        runningTask.cancel()
      }
      Log2.log("MainFragment", "importing landscape finished - " + landscapeId);
      val landscape = fragment.getMainWindow().glView.landscapeContainer.viewer
      val openTask = OpenLandscapeTask(landscape, landscapeId)
      fragment.setWeatherController(openTask)
      openTask.replaceExisting = false
      openTask.start()
      fragment.getMainWindow().glView.waitScreenController.showForTask(openTask, true)

      // Selection is posted instead of run here, so SelectLandscapeAction checks the view again
      // when it runs.
      AppContext.getInstance().mainThread.post(SelectLandscapeAction(fragment, landscapeId));
    }

    internal class SelectLandscapeAction(val fragment: MainFragment, val landscapeId: String) : Function0<Unit> {
      override fun invoke() {
        if (fragment.isViewDestroyed) return
        val mm = fragment.getMainWindow().momentContext.location
        mm.mainSelectLandscape(landscapeId)
      }
    }

  }
}
