/*
 * Task listener that, when the task has succeeded, calls the view model's done with a Road for the
 * category and landscape; the event is ignored.
 */
package app.pritavan

import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class CreateLandscapeCallback(
    private val task: Task2,
    private val viewModel: PritaVanViewModel,
    private val category: String,
    private val landscapeId: String,
) : ((TaskEvent) -> Unit) {
    override fun invoke(event: TaskEvent) {
        if (task.isSuccess()) viewModel.done(PritaVanViewModel.Road(category, landscapeId, null), 10)
    }
}
