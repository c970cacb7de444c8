package app.loader

import kotlinx.coroutines.CoroutineScope

internal class FetchCoroutine(
    private val viewModel: CommentsViewModel,
) : suspend (CoroutineScope) -> Any? {

    /**
     * Suspend block that runs the repository fetch and returns its result.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        viewModel.repository.loadCurrentUser()
}
