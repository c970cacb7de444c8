package yo.host.worker

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Where the workers' follow-up code runs: on the main thread, or on one background thread that
 * the workers share, so their completion handlers never run at the same time.
 */
object WorkerExecutors {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val mainThreadExecutor = Executor { command -> mainHandler.post(command) }

    private val backgroundExecutor: Executor by lazy { Executors.newSingleThreadExecutor() }

    @JvmStatic
    fun getMainThreadExecutor(): Executor = mainThreadExecutor

    @JvmStatic
    fun getExecutor(): Executor = backgroundExecutor
}
