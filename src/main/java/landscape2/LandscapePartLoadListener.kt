/*
 * Handles the end of a LandscapePart's preload task: any task error is reported with the part's
 * name, the part records success and receives the task, and an enabled, detached part with an
 * attached parent and no pending preload task is attached before its preload task is cleared.
 */
package landscape2

import app.telemetry.CrashReporting
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class LandscapePartLoadListener(private val task: Task2, private val part: LandscapePart) :
	ObjectEventListener<Any?> {
	fun onLoadFinished(e: TaskEvent) {
		val error = task.error
		if (error != null) {
			CrashReporting.setStringKey("part.name", part.name)
			CrashReporting.setStringKey("error.internal", error.internalDetails)
			CrashReporting.recordException(IllegalStateException("LandscapePart load error"))
		}
		this.part.isPreloaded = this.task.isSuccess
		part.onPreload(task)
		if ((this.part.isEnabled())) {
			if (!this.part.attached) {
				val parent = this.part.parent
				if ((parent != null && parent.attached && this.part.isNoPreloadTask())) {
					this.part.attach()
				}
			}
		}
		this.part.setPreloadTask(null)
	}

	override fun onEvent(o: Any?) {
		onLoadFinished(o as TaskEvent)
	}
}
