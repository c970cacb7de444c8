package app.loader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.LoadState

internal class LoadListCoroutine(
    private val callback: (LoadState) -> Unit,
    private val viewModel: CommentsViewModel,
    private val message: LogMessage,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The loading state reaches the callback before any I/O starts.
        callback.invoke(LoadState.loading())
        // The list is loaded off the calling thread.
        val list = withContext(Dispatchers.IO) {
            viewModel.repository.loadList(viewModel.page, message)
        }
        // Runs back in the caller's context after the IO switch.
        viewModel.onListLoaded(list, callback)
    }
}
