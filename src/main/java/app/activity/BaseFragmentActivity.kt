/*
 * Base activity that waits for shared asynchronous resources before building its UI. When it is
 * given a fragment container id, it also hosts one fragment in that container. onCreate decides
 * whether a restored fragment may stay, then runs a ReadyCallback either at once or later through
 * asyncResources.whenReady; the callback leads to onHostReady2. onHostReady2 shows an error dialog
 * if AppContext.resourceError is set; otherwise it calls the subclass's setupContent and then
 * showFragment, which asks createFragment for a fragment only when the container is empty. The
 * destroyed flag makes callbacks that arrive after onDestroy do nothing, and back presses go to a
 * BaseCardFragment in the container before the default handling.
 */
package app.activity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.telemetry.CrashReporting
import v4.AppContext
import v4.Logger
import v4.Trace
import app.core.AsyncResources
import app.core.DebugFlags
import app.core.ReadyCallback
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.StoreUtil

abstract class BaseFragmentActivity : FragmentActivity {
    /**
     * Kept from onCreate so setupContent and createFragment still receive it after an asynchronous
     * wait; showFragment clears it once a fragment is committed.
     */
    private var savedState: Bundle? = null
    /**
     * Set by the ready callback; the destroy hooks run only when it is true, so they pair with a
     * setup that actually started.
     */
    private var resumed = false
    /**
     * Set in onDestroy and checked by the ready callback and onHostReady2, so resources that
     * become ready after destruction do nothing.
     */
    private var destroyed = false
    private var currentFragment: Fragment? = null
    /**
     * -1 means no container: every fragment lookup is skipped, and showFragment is never reached.
     */
    private var fragmentContainerId = -1
    private var immersive = true
    private val asyncResources: AsyncResources

    protected var activityTag: String? = null

    constructor(asyncResources: AsyncResources) {
        this.asyncResources = asyncResources
        activityTag = javaClass.kotlin.simpleName
        Logger.info("YoFragmentActivity()")
        Trace.setEnabled(true)
    }

    /**
     * The id given here is the view that onCreate, onBackPressed and onHostReady2 look up for the
     * hosted fragment.
     */
    constructor(asyncResources: AsyncResources, fragmentContainerId: Int) : this(asyncResources) {
        this.fragmentContainerId = fragmentContainerId
    }

    protected abstract fun setupContent(savedState: Bundle?)

    protected open fun createFragment(savedState: Bundle?): Fragment? = null

    protected fun onBeforeDestroy() {}

    protected fun onAfterDestroy() {}

    val isAsyncReady: Boolean
        get() = asyncResources.isReady()

    override fun finish() {
        Logger.info(javaClass.simpleName + ".finish()")
        super.finish()
    }

    protected fun navigateBack() {
        finishTask()
    }

    /**
     * On Android 10 the task root with an empty back stack finishes after transition,
     * otherwise the default back handling runs.
     */
    private fun finishTask() {
        if (Build.VERSION.SDK_INT == 29) {
            if (isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
                finishAfterTransition()
                return
            }
        }
        // Calls the superclass directly, so this class's onBackPressed override is not entered
        // again.
        super.onBackPressed()
    }

    override fun onBackPressed() {
        // navigate back right away while the resources are not ready
        if (!this.isAsyncReady) {
            // Return after this call, so the card fragment check below does not run.
            navigateBack()
            return
        }
        val fragment = if (fragmentContainerId != -1) supportFragmentManager.findFragmentById(fragmentContainerId) else null
        val cardFragment = fragment as? BaseCardFragment
        if (cardFragment != null && cardFragment.onBackPressed()) {
            // the card fragment consumed the back press
            return
        }
        navigateBack()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        Logger.debug(javaClass.simpleName + ".onCreate()")

        // Read once so the removal and keep decisions below use the same readiness value.
        val isAsyncReady = this.isAsyncReady
        val fragment =
            if (fragmentContainerId != -1) supportFragmentManager.findFragmentById(fragmentContainerId) else null
        var fragmentOk = true
        if (fragment is BaseCardFragment) {
            fragmentOk = (fragment as BaseCardFragment).canRestore()
        }
        // Example: resources are ready but canRestore returns false, so the fragment is removed.
        // commitNow applies the removal at once, so onHostReady2, which runs synchronously in this
        // case, finds the container empty and creates a new fragment.
        if (fragment != null && (!isAsyncReady || !fragmentOk)) {
            Logger.info(javaClass.simpleName + ".onCreate(): removing current fragment")
            supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        }
        // onHostReady2 later replaces this value with a fresh lookup of the container.
        if (isAsyncReady && fragment != null) {
            currentFragment = fragment
        }

        val readyCallback = object : ReadyCallback {
            override fun run() {
                if (destroyed) {
                    return
                }
                resumed = true

                onHostReady2()
            }
        }
        // When resources are already ready, setupContent runs inside onCreate; otherwise it runs
        // whenever asyncResources signals readiness.
        if (isAsyncReady) {
            readyCallback.run()
        } else {
            asyncResources.whenReady(readyCallback)
        }
    }

    private fun onHostReady2() {
        Logger.info(javaClass.simpleName + ".onHostReady(): " + destroyed)
        if (destroyed) {
            return
        }
        // A resource error stops setup entirely: no content or fragment is created, only the
        // dialog.
        if (AppContext.resourceError != null) {
            showUnsupportedDialog()
            return
        }

        setupContent(savedState)

        if (Build.VERSION.SDK_INT >= 29 && immersive) {
            if (!resources.getBoolean(R.bool.gestureStateless)) {
                // light navigation bar
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }

        // isFinishing is checked so that no fragment is added when setupContent has already
        // finished the activity.
        if (fragmentContainerId != -1 && !isFinishing) {
            currentFragment = supportFragmentManager.findFragmentById(fragmentContainerId)
            if (this.currentFragment == null) {
                showFragment()
            }
        }
    }

    private fun showUnsupportedDialog() {
        val dialog = AlertDialog.Builder(this)
        val title = ":( " + AppContext.resourceError
        val message =
            Strings.translate("This version of the app is not compatible with your device.") + " " + Strings.translate(
                "Please, install YoWindow from Google Play."
            )
        dialog.setMessage(message).setTitle(title)
        // Both this button and dismissing the dialog finish the activity, so it never continues
        // past this dialog.
        dialog.setPositiveButton(Strings.translate("Open Google Play")) { dialog, id ->
            val i = Intent("android.intent.action.VIEW")
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.setData(Uri.parse(StoreUtil.productPageUrl))
            startActivity(i)
            finish()
        }
        CrashReporting.recordException(RuntimeException("Resource NOT found dialog shown"))

        val alert = dialog.create()
        alert.setOnDismissListener { dialog -> finish() }
        alert.show()
    }

    protected override fun onDestroy() {
        if (debugLogging) Logger.info(javaClass.simpleName + ".onDestroy()")
        // A second onDestroy throws in debug builds and is ignored otherwise.
        if (destroyed) {
            if (DebugFlags.isDebug) throw java.lang.RuntimeException("Already destroyed")
            return
        }

        destroyed = true
        // The hooks run only if the ready callback ran before destruction.
        if (this.resumed) onBeforeDestroy()

        super.onDestroy()

        if (this.resumed) onAfterDestroy()

        currentFragment = null
    }

    private fun showFragment() {
        val fragment = createFragment(savedState)
        if (fragment == null) {
            return
        }
        currentFragment = fragment
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(fragmentContainerId, fragment)
        // Allowing state loss lets this commit run from a late ready callback even after the
        // activity state has been saved.
        ft.commitAllowingStateLoss()
        // Cleared so a restored bundle feeds only one fragment creation.
        savedState = null
    }

    protected override fun onStart() {
        super.onStart()
        if (debugLogging) Logger.info(javaClass.simpleName + ".onStart()")
    }

    protected override fun onStop() {
        if (debugLogging) Logger.info(javaClass.simpleName + ".onStop()")
        super.onStop()
    }

    protected override fun onResume() {
        super.onResume()
        if (debugLogging) Logger.info(javaClass.simpleName + ".onResume()")
    }

    protected override fun onPause() {
        if (debugLogging) Logger.info(javaClass.simpleName + ".onPause()")
        super.onPause()
    }

    companion object {
        /**
         * Gates the lifecycle log lines in onStart, onStop, onResume, onPause and onDestroy.
         */
        private var debugLogging = false

        init {
            // Runs once when the class is loaded, before any instance exists, and sets this
            // process-wide AppCompat option.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
