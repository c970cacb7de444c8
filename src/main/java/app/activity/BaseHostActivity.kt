/*
 * Activity base that defers building its content until an AsyncResources or TaskWaiter reports
 * ready, then creates or reuses a fragment in the container. onCreate drops a saved fragment when
 * resources are not ready yet or a BaseCardFragment refuses restore. It then runs readyCallback at
 * once or registers it, and the callback leads to initHostContent and restoreFragment through
 * onHostReady. The destroyed flag makes late ready signals and repeated onDestroy calls no-ops,
 * and pendingHostReady limits the destroy hooks to activities whose content was built. On an
 * incompatible device onCreate only shows a dialog that finishes the activity.
 */
package app.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import app.base2.AppServices
import app.resources2.StringIds
import app.resources2.ThemeAttrIds
import app.telemetry.CrashReporting
import app.core.AsyncResources
import app.core.TaskWaiter
import app.core.DebugFlags
import app.core.ReadyCallback
import i18n.Strings
import v4.AppContext
import v4.Logger
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.ui.YoActivityCallbackListener

/**
 * Hosts a child fragment in [fragmentContainerId] once the async resources are ready.
 */
abstract class BaseHostActivity(private val taskAccess: AsyncResources?) : AppCompatActivity() {
    /**
     * Created in onCreate after the compatibility check; onHostReady activates it, and its events
     * trigger analytics cleanup.
     */
    private lateinit var onActivityStartListener: YoActivityCallbackListener
    private var started = false
    /**
     * Kept from onCreate so the deferred ready path can still pass it to initHostContent and
     * createFragment; restoreFragment clears it afterwards.
     */
    private var savedState: Bundle? = null
    /**
     * Set once readyCallback runs, so onDestroy calls onPreDestroy and onPostDestroy only for
     * activities that went through initHostContent.
     */
    private var pendingHostReady = false
    private var destroyed = false

    /** Started and not yet destroyed. */
    val isRunning: Boolean
        get() = started && !destroyed
    var currentFragment: Fragment? = null
        private set
    /**
     * -1 means no container: onHostReady, onBackPressed and onCreate then skip every fragment
     * lookup.
     */
    private var fragmentContainerId = -1
    @JvmField
    protected var useFullScreen = true
    private lateinit var taskAsyncAccess: TaskWaiter

    constructor(taskAccess: AsyncResources?, fragmentContainerId: Int) : this(taskAccess) {
        this.fragmentContainerId = fragmentContainerId
    }

    constructor(taskAsyncAccess: TaskWaiter) : this(null as AsyncResources?) {
        this.taskAsyncAccess = taskAsyncAccess
    }

    constructor(taskAsyncAccess: TaskWaiter, fragmentContainerId: Int) : this(null as AsyncResources?) {
        this.fragmentContainerId = fragmentContainerId
        this.taskAsyncAccess = taskAsyncAccess
    }

    /**
     * Checks taskAccess when it was given, otherwise taskAsyncAccess, which only the TaskWaiter
     * constructors set.
     */
    fun isAsyncReady(): Boolean {
        return if (taskAccess != null) taskAccess.isReady() else taskAsyncAccess.isReady()
    }

    private fun onHostReady() {
        if (debugEnabled) Logger.verbose(javaClass.simpleName, "onHostReady: $destroyed")
        // A ready signal may arrive after onDestroy; returning here avoids building content on a
        // destroyed activity.
        if (destroyed) return
        onActivityStartListener.setActive(true)
        initHostContent(savedState)
        // On API 29 and later in full screen, a light navigation bar is requested unless the
        // darkNavigationBar resource is true; this sets the visibility flags rather than adding to
        // them.
        if ((Build.VERSION.SDK_INT >= 29 && useFullScreen && !getResources().getBoolean(StringIds.darkNavigationBar))) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        }
        if ((fragmentContainerId == -1 || isFinishing())) return
        // A fragment restored by the framework and kept by onCreate is reused; a new one is
        // created only when the container is empty.
        currentFragment = getSupportFragmentManager().findFragmentById(fragmentContainerId)
        if ((currentFragment == null)) {
            restoreFragment()
        }
    }

    protected abstract fun initHostContent(savedInstanceState: Bundle?)

    /**
     * The default null leaves the container empty.
     */
    protected open fun createFragment(bundle: Bundle?): Fragment? {
        return null
    }

    protected open fun onPreCreate(savedInstanceState: Bundle?) {}

    protected fun replaceFragment(fragment: Fragment) {
        currentFragment = fragment
        if ((fragment != null)) {
            // Allowing state loss keeps a replace after onSaveInstanceState from throwing, though
            // such a change may not survive a restore.
            getSupportFragmentManager().beginTransaction().replace(fragmentContainerId, fragment).commitAllowingStateLoss()
        }
    }

    fun replaceFragmentAnimated(fragment: Fragment) {
        currentFragment = fragment
        if ((fragment != null)) {
            // The arguments are enter, exit, popEnter and popExit, so popping plays exitAnimation
            // for the incoming fragment and enterAnimation for the outgoing one.
            getSupportFragmentManager().beginTransaction().setCustomAnimations(ThemeAttrIds.enterAnimation, ThemeAttrIds.exitAnimation,
                    ThemeAttrIds.exitAnimation,
                    ThemeAttrIds.enterAnimation).replace(fragmentContainerId, fragment).commitAllowingStateLoss()
        }
    }

    private fun restoreFragment() {
        val fragment = createFragment(savedState)
        currentFragment = fragment
        if (fragment != null) {
            supportFragmentManager.beginTransaction().replace(fragmentContainerId, fragment).commitAllowingStateLoss()
        }
        // Cleared so a later createFragment call does not receive the old saved state.
        savedState = null
    }

    private fun finishIfRootTask() {
        // Only on API 29, a task root with an empty back stack is finished with
        // finishAfterTransition; every other case uses the default back handling.
        if (Build.VERSION.SDK_INT == 29 && isTaskRoot() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finishAfterTransition()
            return
        }
        super.onBackPressed()
    }

    override fun finish() {
        Logger.info(javaClass.getSimpleName() + ".finish()")
        super.finish()
    }

    protected open fun handleBack() {
        finishIfRootTask()
    }

    override fun onBackPressed() {
        // Before resources are ready, the fragment is not consulted and back goes straight to
        // handleBack.
        if (!isAsyncReady()) {
            handleBack()
            return
        }
        val fragment = (if ((fragmentContainerId == -1 || getSupportFragmentManager().findFragmentById(fragmentContainerId) !is BaseCardFragment)) null else getSupportFragmentManager().findFragmentById(fragmentContainerId) as BaseCardFragment)
        // A BaseCardFragment that returns true from onBackPressed consumes the press.
        if (fragment != null && fragment.onBackPressed()) return
        handleBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before savedState is stored or any readiness check.
        onPreCreate(savedInstanceState)
        savedState = savedInstanceState
        Logger.info(javaClass.getSimpleName() + ".onCreate(): intent -> " + getIntent())
        // The incompatible path returns before onActivityStartListener is created and before any
        // ready callback is registered.
        if ((AppContext.incompatibleReason != null)) {
            showUnsupportedDialog()
            return
        }
        onActivityStartListener = YoActivityCallbackListener(getLifecycle())
        onActivityStartListener.events.listen { AppServices.analytics?.cleanup() }
        getLifecycle().addObserver(onActivityStartListener)
        val ready = isAsyncReady()
        val fragment = (if ((fragmentContainerId == -1)) null else getSupportFragmentManager().findFragmentById(fragmentContainerId))
        // Only a BaseCardFragment whose canRestore returns false is treated as unrestorable; any
        // other fragment counts as keepable.
        val canKeepFragment = !(fragment is BaseCardFragment && !fragment.canRestore())
        if (fragment != null && (!ready || !canKeepFragment)) {
            Logger.info(javaClass.getSimpleName() + ".onCreate(): removing current fragment")
            // commitNow removes the fragment synchronously, so onHostReady later finds an empty
            // container and restoreFragment builds a fresh one.
            supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        }
        if ((ready && fragment != null)) {
            currentFragment = fragment
        }
        // Checking destroyed here also keeps pendingHostReady false when the signal comes too
        // late.
        val readyCallback: ReadyCallback = object : ReadyCallback {
            override fun run() {
                if ((destroyed)) return
                pendingHostReady = true
                onHostReady()
            }
        }
        if (ready) {
            // Already ready: the host content is built synchronously inside onCreate.
            readyCallback.run()
        } else {
            // Only one source is waited on: the TaskWaiter when no taskAccess was given, otherwise
            // taskAccess.
            if (taskAccess == null) {
                if (!taskAsyncAccess.isReady()) {
                    if (debugEnabled) Logger.verbose(javaClass.getSimpleName(), "waiting for taskAsyncAccess ...")
                    // This listener only logs completion; checkNotNull throws if the waiter has no
                    // task at this point.
                    checkNotNull(taskAsyncAccess.task).onFinishSignal.listen {
                        if (debugEnabled) Logger.verbose(javaClass.getSimpleName(), "taskAsyncAccess finished")
                    }
                }
                taskAsyncAccess.whenReady(readyCallback)
            }
            taskAccess?.whenReady(readyCallback)
        }
        if (YoModel.toForceFullScreenActivities) {
            // Force full screen mode
            val decorView = getWindow().getDecorView()
            // Adds the immersive flag to the current flags instead of replacing them.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() or View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }

    protected open fun onPreDestroy() {}

    protected open fun onPostDestroy() {}

    override fun onDestroy() {
        if ((debugEnabled)) Logger.info(javaClass.getSimpleName() + ".onDestroy()")
        if ((destroyed)) {
            // A second onDestroy throws only under DebugFlags.strict and is otherwise ignored.
            if (DebugFlags.strict) throw RuntimeException("Already destroyed")
            return
        }
        destroyed = true
        if ((pendingHostReady)) {
            // The subclass hook runs before super.onDestroy, and onPostDestroy runs after it.
            onPreDestroy()
        }
        super.onDestroy()
        if ((pendingHostReady)) {
            onPostDestroy()
        }
        // Drops the reference so the destroyed activity no longer holds the fragment.
        currentFragment = null
    }

    override fun onPause() {
        if (debugEnabled) Logger.info(javaClass.getSimpleName() + ".onPause()")
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        if (debugEnabled) Logger.info(javaClass.getSimpleName() + ".onRestart()")
    }

    override fun onResume() {
        super.onResume()
        if (debugEnabled) Logger.info(javaClass.getSimpleName() + ".onResume()")
    }

    override fun onStart() {
        super.onStart()
        // started together with destroyed drives isRunning; onStop clears it.
        started = true
        if (debugEnabled) Logger.info(javaClass.getSimpleName() + ".onStart()")
    }

    override fun onStop() {
        started = false
        if (debugEnabled) Logger.info(javaClass.getSimpleName() + ".onStop()")
        super.onStop()
    }

    /**
     * Both the store button and any dismissal finish the activity, and the button also opens
     * StoreUtil.productPageUrl in a new task. Each time the dialog is shown, an exception is
     * recorded with crash reporting without being thrown.
     */
    private fun showUnsupportedDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        var title = ":( " + AppContext.incompatibleReason
        val message = (Strings.localize("This version of the app is not compatible with your device.") + " "
                + Strings.localize("Please, install YoWindow from Google Play."))

        dialogBuilder.setMessage(message)
        dialogBuilder.setTitle(title)
        dialogBuilder.setPositiveButton(Strings.localize("Open Google Play"), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val intent = Intent("android.intent.action.VIEW")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse(StoreUtil.productPageUrl)
                startActivity(intent)
                finish()
            }
        })
        val e: RuntimeException = RuntimeException("Resource NOT found dialog shown")
        CrashReporting.recordException(e)
        val dialog = dialogBuilder.create()
        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(p1: DialogInterface?) {
                finish()
            }
        })
        dialog.show()
    }

    companion object {
        @JvmField
        var debugEnabled = false

        init {
            // Runs once when the class is first loaded, before any subclass instance inflates
            // views.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
