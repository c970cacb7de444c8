package welcome

import android.os.Handler
import android.os.Looper

/**
 * The welcome that follows a purchase in the organizer: while it runs [onProgress] is told true,
 * then false, and [onFinish] is called when it is over. It runs on the main thread, one turn of the
 * main loop after [start], so the screen can show its progress first.
 */
class WelcomeHelper {
    @JvmField
    var onFinish: (() -> Unit)? = null

    @JvmField
    var onProgress: ((Boolean) -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    private val finishTask = Runnable {
        running = false
        onProgress?.invoke(false)
        onFinish?.invoke()
    }

    fun start() {
        if (running) return
        running = true
        onProgress?.invoke(true)
        handler.post(finishTask)
    }

    fun dispose() {
        handler.removeCallbacks(finishTask)
        running = false
        onFinish = null
        onProgress = null
    }
}
