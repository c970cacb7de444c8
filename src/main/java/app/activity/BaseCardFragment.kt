/*
 * Base class for card fragments that build their view only once the host activity has finished its
 * asynchronous setup. onCreate checks the host's readiness once and stores it in ready.
 * onCreateView then either calls the subclass's createView and fires onReady, or returns no view
 * at all. onDestroy calls onReadyDestroy only for a card that became ready. attachEvent fires on
 * every attach and loses its listeners at destroy, and detachEvent is cleared after it fires, so
 * listeners must be added again for each attach cycle.
 */
package app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import v4.Logger
import rs.lib.mp.event.EventDispatcher

abstract class BaseCardFragment : Fragment() {
    companion object BaseFragmentCompanion {
        /**
         * Shared by every card. When true, each lifecycle callback writes a line to the log.
         */
        @JvmField
        var debug: Boolean = false
    }

    private var autoReady = true

    /**
     * Checked only once, in onCreate. It decides both whether a view is built and whether
     * onReadyDestroy runs, so a card created before its host is ready stays without a view.
     */
    private var ready: Boolean = false
    /**
     * Read only in onCreateView, so it must be set before the view is created to take effect.
     */
    private var optionsMenuEnabled: Boolean = false

    /**
     * Log prefix.
     */
    private var tag = javaClass.getSimpleName()

    @JvmField
    var attachEvent: EventDispatcher = EventDispatcher()

    @JvmField
    var detachEvent: EventDispatcher = EventDispatcher()

    /** Fired once this fragment's view has been created (the activity was ready for it). */
    val onReady: EventDispatcher = EventDispatcher()

    /**
     * A BaseFragmentActivity or BaseHostActivity reports its own async state. Any other host
     * counts as ready.
     */
    private fun isActivityReady(): Boolean {
        val activity = requireActivity()
        if (activity is BaseFragmentActivity) {
            return activity.isAsyncReady
        }
        if (activity is BaseHostActivity) {
            return activity.isAsyncReady()
        }
        return true
    }

    open fun onReadyDestroy() {
    }

    abstract fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View

    open fun isAlwaysReady(): Boolean {
        return true
    }

    open fun isSkippable(): Boolean {
        return false
    }

    /** True when the card consumed the back press; the host activity then does nothing more. */
    open fun onBackPressed(): Boolean {
        return false
    }

    /** False when a card restored by the system must be dropped and made again. */
    open fun canRestore(): Boolean {
        return true
    }

    /** Finds a view in this fragment's own view, which must already exist. */
    protected fun findView(id: Int): View = requireView().findViewById(id)

    /**
     * Searches the whole activity's hierarchy rather than this fragment's view, and gives null
     * when no view has the id.
     */
    protected fun findViewById2(id: Int): View? {
        return requireActivity().findViewById<View?>(id)
    }

    /**
     * The result is set before finishing so that the caller receives it.
     */
    protected fun finishWithResult(resultCode: Int, intent: Intent?) {
        val activity = requireActivity()
        activity.setResult(resultCode, intent)
        activity.finish()
    }

    protected fun getActivityIntent(): Intent {
        return requireActivity().getIntent()
    }

    fun getLogTag(): String {
        return this.tag
    }

    protected fun invalidateMenu() {
        return requireActivity().invalidateOptionsMenu()
    }

    protected fun setLogTag(newValue: String) {
        this.tag = newValue
    }

    fun setOptionsMenuEnabled(value: Boolean) {
        optionsMenuEnabled = value
    }

    protected fun setActivityTitle(title: String) {
        requireActivity().setTitle(title)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (BaseFragmentCompanion.debug) {
            Logger.info(this.tag, "onAttach")
        }
        attachEvent.fire(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (BaseFragmentCompanion.debug) {
            Logger.info(this.tag, "onCreate")
        }
        ready = isActivityReady()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view: View? = null
        if (BaseFragmentCompanion.debug) {
            Logger.infoFormat(this.tag, "onCreateView: myIsReady=%b", this.ready)
        }
        // When not ready the fragment gets a null view. onReady fires only after createView has
        // returned.
        if (this.ready) {
            setHasOptionsMenu(this.optionsMenuEnabled)
            view = createView(inflater, container, savedInstanceState)
            onReady.fire(this)
        }
        return view
    }

    override fun onDestroy() {
        if (BaseFragmentCompanion.debug) {
            Logger.infoFormat(this.tag, "onDestroy: myIsReady=%b", this.ready)
        }
        if (this.ready) {
            onReadyDestroy()
        }
        // Only attachEvent is cleared here, because detachEvent must keep its listeners until
        // onDetach, which comes after onDestroy.
        this.attachEvent.clear()
        super.onDestroy()
    }

    override fun onDetach() {
        // Fired before clearing so that the current listeners still hear this detach.
        this.detachEvent.fire(this)
        detachEvent.clear()
        super.onDetach()
    }

    override fun onPause() {
        if (BaseFragmentCompanion.debug) {
            Logger.info(this.tag, "onPause")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (BaseFragmentCompanion.debug) {
            Logger.info(this.tag, "onResume")
        }
    }

    override fun onStart() {
        super.onStart()
        if (BaseFragmentCompanion.debug) {
            Logger.info(this.tag, "onStart")
        }
    }

    override fun onStop() {
        if (BaseFragmentCompanion.debug) {
            Logger.info(this.tag, "onStop")
        }
        super.onStop()
    }
}
