package v4

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The application-wide context: the Application, the main-thread handler, a background
 * executor, and the start-up errors that the screens report.
 */
class AppContext private constructor(private val application: Application) {

    // Callers read these both as properties and through their getters.
    @get:JvmName("context")
    val context: Context
        get() = application

    /** Posts to the main thread. */
    @get:JvmName("mainHandler")
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    fun getContext(): Context = application

    fun getApplication(): Application = application

    fun getMainHandler(): Handler = mainHandler

    fun getHandler(): Handler = mainHandler

    val mainThreadHandler: Handler
        get() = mainHandler

    val mainThread: Handler
        get() = mainHandler

    /** Runs each task on the main thread. */
    val mainThreadController: Executor = Executor { mainHandler.post(it) }

    /** Runs tasks off the main thread. */
    val executor: Executor = Executors.newSingleThreadExecutor()

    val isMain: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    var isGuideFinished = false
        private set

    @JvmName("self")
    fun get(): AppContext = this

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }

    fun onGuideFinished() {
        isGuideFinished = true
    }

    companion object {
        @JvmStatic
        var current: AppContext? = null
            private set

        private var packageName: String? = null

        /** Set in tests: the notifications are not built then. */
        @JvmField
        var testContext: Context? = null

        @JvmField
        var resourceLoadError: String? = null

        @JvmField
        var resourceError: String? = null

        @JvmField
        var incompatibleReason: String? = null

        @JvmField
        var initError: String? = null

        @JvmField
        var loadError: String? = null

        @JvmField
        var rslibError = false

        @JvmField
        var restriction: String? = null

        @JvmStatic
        fun init(packageName: String, application: Application): AppContext {
            this.packageName = packageName
            val c = current ?: AppContext(application)
            current = c
            // The main thread's controller, which tasks and the clock post to.
            val main = rs.lib.mp.thread.AndroidThreadController(c.mainHandler)
            rs.lib.mp.thread.ThreadControllerRegistry.mainThreadController = main
            rs.lib.mp.thread.ThreadControllerRegistry.registerController(main, Looper.getMainLooper().thread)
            return c
        }

        @get:JvmName("requireInstance")
        val instance: AppContext
            get() = checkNotNull(current) { "AppContext.init() not called" }

        val app: AppContext
            get() = instance

        @JvmStatic
        fun getInstance(): AppContext = instance

        @JvmStatic
        fun instance(): AppContext = instance

        @JvmStatic
        fun get(): AppContext = instance
    }
}
