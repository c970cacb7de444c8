package app.weather

import app.state2.TileLoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs tile requests in the background, each request's load() on the IO dispatcher, and tells
 * the listener on the main thread when one is ready. Requests given before start wait for it.
 */
class ForecastLoader {
    interface Listener {
        fun onRequestReady(request: TileLoadResult)
    }

    private var listener: Listener? = null
    private var started = false
    private val waiting = ArrayList<TileLoadResult>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setStarted(started: Boolean) {
        this.started = started
        if (!started) return
        val requests = ArrayList(waiting)
        waiting.clear()
        requests.forEach { launch(it) }
    }

    fun execute(request: TileLoadResult) {
        if (!started) {
            waiting.add(request)
            return
        }
        launch(request)
    }

    fun dispose() {
        listener = null
        waiting.clear()
        scope.cancel()
    }

    private fun launch(request: TileLoadResult) {
        scope.launch {
            request.load()
            withContext(Dispatchers.Main) {
                listener?.onRequestReady(request)
            }
        }
    }
}
