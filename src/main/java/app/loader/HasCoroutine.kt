/*
 * Suspend function object that asks the repository to block the given message's author by
 * commenterHex and message tag, returning its Boolean result.
 */
package app.loader

import kotlinx.coroutines.CoroutineScope

internal class HasCoroutine(
    private val viewModel: CommentsViewModel,
    private val message: LogMessage,
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean =
        viewModel.repository.blockCommenter(message.author.commenterHex, message.tag)
}
