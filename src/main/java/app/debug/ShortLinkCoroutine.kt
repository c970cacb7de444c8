package app.debug

import android.net.Uri
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import v4.Logger
import yo.host.worker.WorkerExecutors

/**
 * Turns the short link task callback into a suspending call that yields the short Uri, or null
 * when the task failed.
 */
internal class ShortLinkCoroutine(private val shortLink: String) : suspend (CoroutineScope) -> Uri? {
    private fun onTaskComplete(channel: Channel<Unit>, @Suppress("UNUSED_PARAMETER") task: Task<*>) {
        channel.trySend(Unit)
    }

    override suspend fun invoke(scope: CoroutineScope): Uri? {
        // Conflated channel: receive() suspends until the completion listener sends its single
        // signal, and a signal sent before receive() is kept.
        val channel = Channel<Unit>(Channel.CONFLATED)
        val task = ShareController.buildShortLink(shortLink)
        task.addOnCompleteListener(WorkerExecutors.getMainThreadExecutor()) { onTaskComplete(channel, it) }
        // Suspends until the short link task has completed
        channel.receive()
        var uri: Uri? = null
        // Reading the result of a failed task throws, so failure is logged and turns into a null
        // Uri.
        try {
            uri = task.result.shortLink
        } catch (e: Exception) {
            Logger.error(e)
        }
        return uri
    }
}
