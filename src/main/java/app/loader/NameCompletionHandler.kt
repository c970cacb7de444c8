/*
 * Task completion listener that, after a successful task with a current user, picks a display name
 * and passes it to onRefresh; otherwise it clears the sign-in flags, shows an error and signs out.
 */
package app.loader

import i18n.Strings
import model.ErrorMessage
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent

internal class NameCompletionHandler(
    private val task: Task,
    private val viewModel: CommentsViewModel,
) : (TaskEvent) -> Unit {

    override fun invoke(it: TaskEvent) {
        if (task.isSuccess && viewModel.repository.getCurrentUser() != null) {
            // Starts from customName, or an empty string when it is null.
            var name: String = viewModel.repository.customName ?: ""
            val user = viewModel.repository.getCurrentUser()
            // The user's own name wins unless empty or "anonymous": user "ann" gives "ann"; user
            // "anonymous" with customName "Bob" gives "Bob".
            if (user != null
                && user.name.length > 0
                && user.name != "anonymous"
            ) {
                name = user.name
            }
            // Throws IllegalStateException if onRefresh is unset, so the safe call below never
            // skips silently.
            checkNotNull(viewModel.onRefresh)
            viewModel.onRefresh?.invoke(name)
        } else {
            // The failure branch also runs when the task succeeded but getCurrentUser returned
            // null.
            viewModel.isSigningIn.update(false)
            viewModel.onShowMessage?.invoke(ErrorMessage(Strings.get("Error"), false))
            viewModel.signedIn.update(false)
            viewModel.repository.signOut()
        }
    }
}
