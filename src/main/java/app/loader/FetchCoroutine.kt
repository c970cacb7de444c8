/*
 * Suspend function object that loads the current user from the view model's repository, giving
 * null whenever the repository returns none.
 */
package app.loader

import app.comments.Commenter
import kotlinx.coroutines.CoroutineScope

internal class FetchCoroutine(
    private val viewModel: CommentsViewModel,
) : suspend (CoroutineScope) -> Commenter? {

    override suspend fun invoke(scope: CoroutineScope): Commenter? =
        viewModel.repository.loadCurrentUser()
}
