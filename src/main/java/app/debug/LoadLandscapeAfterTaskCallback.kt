/*
 * After a task finishes, hides the progress indicator and, if the view still exists, starts
 * loading the file at the URI. Progress is hidden even when the view is gone.
 */
package app.debug

import android.net.Uri
import rs.lib.mp.task.TaskEvent

internal class LoadLandscapeAfterTaskCallback(private val fragment: MainFragment, private val uri: Uri) : Function1<TaskEvent, Unit> {
  override fun invoke(e: TaskEvent) {
    fragment.hideProgress()
    if (fragment.isViewDestroyed) return
    fragment.startLoadTask(fragment.createFileTask(uri), true)
  }
}
