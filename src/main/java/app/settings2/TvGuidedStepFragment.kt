/*
 * Base for the TV settings steps built on leanback's guided step screen. Subclasses supply the
 * actions and the guidance text, but both are used only when the host activity reports it is
 * ready. Otherwise the screen gets no actions and a fixed fallback guidance. onCreate runs the
 * optional onSetupOptions hook under the same check and can switch the window to immersive mode.
 * Lifecycle callbacks are logged under logTag.
 */
package app.settings2

import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.activity.BaseFragmentActivity
import app.activity.BaseHostActivity
import app.core.Log2
import yo.app.R
import yo.lib.mp.model.YoModel

abstract class TvGuidedStepFragment: GuidedStepSupportFragment() {
    /**
     * simpleName is null for anonymous classes, which is why a fallback tag is needed.
     */
    protected open val logTag: String = javaClass.kotlin.simpleName ?: "TvGuidedStepFragment"

    abstract fun addOptionActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?)

    abstract fun createGuidanceInfo(savedInstanceState: Bundle?): GuidanceStylist.Guidance

    abstract fun hasSettingsButton(): Boolean

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // When the activity is not ready, the action list stays empty.
        if (!isTvCompatible()) return
        addOptionActions(actions, savedInstanceState)
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        if (isTvCompatible()) return createGuidanceInfo(savedInstanceState)
        // Fallback guidance: a fixed title, no description, the app name as the breadcrumb and no
        // icon.
        return GuidanceStylist.Guidance(
            "YoWindow",
            null,
            getString(R.string.app_name),
            null
        )
    }

    open fun onSetupOptions(savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isTvCompatible()) {
            onSetupOptions(savedInstanceState)
        }
        if (YoModel.toForceFullScreenActivities) {
            val activity: FragmentActivity = requireActivity()
            val window: Window = activity.getWindow()

            val decorView: View = window.getDecorView()
            var flags: Int = decorView.getSystemUiVisibility()
            // OR-ing keeps the flags already set on the decor view and adds immersive mode.
            flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE
            decorView.setSystemUiVisibility(flags)
        }
    }

    override fun onDestroy() {
        Log2.log(logTag, "onDestroy")
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        Log2.log(logTag, "onStart")
    }

    override fun onStop() {
        Log2.log(logTag, "onStop")
        super.onStop()
    }

    protected fun popBackStack() {
        parentFragmentManager.popBackStack()
    }


    /**
     * True when the hosting activity reports that it is ready.
     */
    protected fun isTvCompatible(): Boolean {
        // requireActivity throws IllegalStateException when the fragment is not attached. Only the
        // two base activity types are checked, and any other host counts as not ready.
        val activity = requireActivity()
        if (activity is BaseFragmentActivity) {
            return activity.isAsyncReady
        } else if (activity is BaseHostActivity) {
            return activity.isAsyncReady()
        }
        return false
    }
}
