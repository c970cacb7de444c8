/*
 * Suspend function object that posts a comment with the given name under the view model's shortId
 * and returns the repository's possibly null LogMessage.
 */
package app.loader

import kotlinx.coroutines.CoroutineScope

internal class DelegatedLoadCoroutine(
    private val viewModel: CommentsViewModel,
    private val name: String,
) : suspend (CoroutineScope) -> LogMessage? {

    override suspend fun invoke(scope: CoroutineScope): LogMessage? =
        viewModel.repository.postComment(viewModel.shortId, name)
}
