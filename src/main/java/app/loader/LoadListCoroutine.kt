/*
 * Loads the sub-tree for one message and reports through a StationsState callback: a loading state
 * first, then the list fetched on Dispatchers.IO, handed to notifyResult.
 */
package app.loader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import di.StationsState

internal class LoadListCoroutine(
    private val callback: (StationsState) -> Unit,
    private val viewModel: CommentsViewModel,
    private val message: LogMessage,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Loading is announced on the caller's dispatcher before the switch to IO.
        callback.invoke(StationsState.loading())
        // The list is loaded off the calling thread.
        val list = withContext(Dispatchers.IO) {
            viewModel.repository.requestSubTree(viewModel.shortId, message)
        }
        // withContext returns to the caller's dispatcher, so notifyResult and the callback run
        // there, not on IO.
        viewModel.notifyResult(list, callback)
    }
}
