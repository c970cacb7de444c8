package app.loader

import kotlinx.coroutines.CoroutineScope

internal class DelegatedLoadCoroutine(
    private val viewModel: CommentsViewModel,
    private val name: String,
) : suspend (CoroutineScope) -> Any? {

    /**
     * Suspend block that loads the current page for the given name.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        viewModel.repository.postComment(viewModel.shortId, name)
}
