/*
 * Suspend function object that posts a comment with the given name, passing the view model's
 * shortId and the given message's tag, and returns the repository's LogMessage or null.
 */
package app.loader

import kotlinx.coroutines.CoroutineScope

internal class LoadByNameCoroutine(
    private val viewModel: CommentsViewModel,
    private val name: String,
    private val message: LogMessage,
) : suspend (CoroutineScope) -> LogMessage? {

    override suspend fun invoke(scope: CoroutineScope): LogMessage? =
        viewModel.repository.postComment(viewModel.shortId, name, message.tag)
}
