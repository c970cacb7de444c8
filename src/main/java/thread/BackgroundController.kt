package thread

import java.util.concurrent.Executors

/**
 * Runs posted work on one shared background thread, one task at a time, in the order posted.
 */
object BackgroundController {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "BackgroundController").apply { isDaemon = true }
    }

    @JvmStatic
    fun post(runnable: Runnable) {
        executor.execute(runnable)
    }
}
