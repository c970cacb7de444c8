/*
 * Loads the commenters for one of two modes, blocked or banned, and lets the user remove one by
 * clicking it. The mode comes from the bundle passed to init, so init must run before anything
 * reads mode, because args is lateinit. loadCommenters fetches a token, gets the list through
 * loadBlockedAccounts, rebuilds the shared commenters list and publishes it through state.
 * onCommenterClick marks a row as selected and calls banCommenter. On success it removes the row
 * and reports this to listener; on any failure it clears the selection again.
 */
package app.melrarel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.flags.FeatureFlags
import app.comment.api.CommentoUrls
import app.comment.api.CommentoWebClient
import app.comments.BannedCommentersResult
import app.comments.BaseRequest
import app.comments.BaseResponse
import app.comments.MelraRelResult
import app.comments.CommenterHexRequest
import app.comments2.CommentsRepository
import app.log.CommentLogger
import di.CommenterEvent
import di.StationsState
import i18n.Strings
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.json.JsonUploadTask

class MelraRelViewModel: ViewModel() {
    val title = ObservableValue<String>("SkyView")
    val state: ObservableValue<StationsState> = ObservableValue<StationsState>(StationsState.idle())
    var listener: ((CommenterEvent) -> Unit)? = null

    private val commenters = mutableListOf<Commenter>()
    private val defaultCommenters = listOf(
        Commenter().also {
            it.name = "name 1"
        },
        Commenter().also {
            it.name = "name 2"
        },
        Commenter().also {
            it.name = "name 3"
        }
    )
    private lateinit var args: Bundle

    /**
     * A null bundle becomes an empty one, so mode falls back to BLOCKED_MODE. Any mode other than
     * BLOCKED_MODE gets the shadow-banned title.
     */
    fun init(args: Bundle?) {
        this.args = args ?: Bundle()
        title.value = if (mode == BLOCKED_MODE) Strings.get("Blocked accounts") else Strings.get("Shadow-banned accounts")
        loadCommenters()
    }

    fun refresh() {
        loadCommenters()
    }

    /**
     * index is a position in the list as last published. The selected flag is set before the
     * request so the row can show progress. It is cleared on each non-success path: no token, a
     * failed response, or an exception.
     */
    fun onCommenterClick(index: Int) {
        val commenter = commenters[index]
        commenter.selected = true
        listener?.invoke(CommenterEvent.updated(index, commenter))
        // Undoes the selection if anything inside the launched coroutine throws.
        val errorHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
            commenter.selected = false
            listener?.invoke(CommenterEvent.updated(index, commenter))
        }
        viewModelScope.launch(Dispatchers.Main + errorHandler) {
            val commenterToken = CommentsRepository.getCommenterToken()
            if (commenterToken.isNullOrEmpty()) {
                CommentLogger.log("MelraRelViewModel", "loadCommenters: no commenter token")
                commenter.selected = false
                listener?.invoke(CommenterEvent.updated(index, commenter))
                return@launch
            }
            val response = banCommenter(commenterToken, commenter)
            if (response?.success == true) {
                // The commenter is looked up again by identity because the list may have changed
                // while the request was suspended. A reload replaces every object, so the lookup
                // gives -1 and nothing is removed or reported.
                val currentIndex = commenters.indexOfFirst { it === commenter }
                if (currentIndex >= 0) {
                    commenters.removeAt(currentIndex)
                    listener?.invoke(CommenterEvent.removed(currentIndex, commenter))
                }
            } else {
                commenter.selected = false
                listener?.invoke(CommenterEvent.updated(index, commenter))
            }
        }

    }

    /**
     * Reads the mode on every access, so it needs args to be set already.
     */
    val mode: String
        get() {
            return args.getString(MODE_KEY, BLOCKED_MODE)
        }

    override fun onCleared() {
        state.dispose()
    }

    /**
     * The state goes to loading first. On success the whole list is rebuilt, which drops earlier
     * Commenter objects and their selected flags. The same mutable list instance is published, and
     * onCommenterClick later edits it.
     */
    private fun loadCommenters() {
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
            state.value = StationsState.error(Strings.get("Error"))
        }

        viewModelScope.launch(Dispatchers.Main + coroutineExceptionHandler) {
            state.value = StationsState.loading()
            val commenterToken = CommentsRepository.getCommenterToken()
            if (commenterToken.isNullOrEmpty()) {
                CommentLogger.log("MelraRelViewModel", "loadCommenters: no commenter token")
                state.value = StationsState.error(Strings.get("Error"))
                return@launch
            }
            val response = loadBlockedAccounts(commenterToken)
            if (response?.success == true) {
                commenters.clear()
                // Both result types are accepted whatever the mode. Each item's commenterHex
                // becomes the subtitle, which banCommenter later sends as the commenter's
                // identifier.
                val list = when (response) {
                    is MelraRelResult -> {
                        response.melraRel
                    }
                    is BannedCommentersResult -> {
                        response.bannedCommenters
                    }
                    else -> {
                        emptyList()
                    }
                }
                for (m in list) {
                    val commenter = Commenter()
                    commenter.name = m.name
                    commenter.subtitle = m.commenterHex
                    commenters.add(commenter)
                }
                state.value = StationsState.success(commenters)
            } else {
                CommentLogger.log("MelraRelViewModel", "loadCommenters: error")
                state.value = StationsState.error(Strings.get("Error"))
            }
        }
    }

    /**
     * Uses the web client on the IO dispatcher unless the JSON-task flag is on and the mode is
     * banned. For example, with the flag on and mode "blocked", it still calls melraRel.
     */
    private suspend fun loadBlockedAccounts(commenterToken: String): BaseResponse? {
        if (!FeatureFlags.useJsonTask || mode != BANNED_MODE) {
            return withContext(Dispatchers.IO) {
                val client = CommentoWebClient()
                client.melraRel(commenterToken)
            }
        }
        // Suspends until the upload task reports that it has finished
        val finishSignal = Channel<Unit>()
        val request = BaseRequest(commenterToken)
        val task = JsonUploadTask(CommentoUrls.instance.getBannedUrl(), request.toJson())
        // The listener is added before start(), so the finish callback feeds the channel that
        // receive() below waits on.
        task.onFinishSignal.add<Any?> {
            finishSignal.trySend(Unit)
        }
        task.start()
        finishSignal.receive()
        // A failed task or a result that is not a JsonObject returns null. loadCommenters treats
        // null the same as an unsuccessful response.
        if (!task.isSuccess()) return null
        val json = task.result
        if (json is JsonObject) {
            return BannedCommentersResult.Parser.parse(json)
        }
        return null
    }

    private suspend fun banCommenter(
        commenterToken: String,
        commenter: Commenter
    ): BaseResponse? {
        // Any mode other than banned unblocks through the web client. The client is created on the
        // caller's dispatcher, and the call runs on IO.
        if (mode != BANNED_MODE) {
            val client = CommentoWebClient()
            return withContext(Dispatchers.IO) {
                client.unblockCommenter(commenterToken, commenter.subtitle)
            }
        }
        // The banned mode posts the token and the commenter's subtitle to the unban URL. It then
        // waits on the task's finish signal in the same way as loadBlockedAccounts.
        val finishSignal = Channel<Unit>()
        val request =
            CommenterHexRequest(commenterToken, commenter.subtitle)
        val task = JsonUploadTask(CommentoUrls.instance.getUnbanUrl(), request.toJson())
        task.onFinishSignal.add<Any?> {
            finishSignal.trySend(Unit)
        }
        task.start()
        finishSignal.receive()
        if (!task.isSuccess()) return null
        val json = task.result
        if (json is JsonObject) {
            return MelraRelResult.Parser.parse(json)
        }
        return null
    }

    /**
     * MODE_KEY is the bundle key that mode reads. Its value is compared against BANNED_MODE and
     * BLOCKED_MODE.
     */
    companion object {
        const val MODE_KEY = "mode"
        const val BANNED_MODE = "banned"
        const val BLOCKED_MODE = "blocked"
    }
}
