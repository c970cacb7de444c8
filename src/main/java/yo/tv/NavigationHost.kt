package yo.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.server.YoServer

/**
 * The TV build's root fragment. The TV window (TvFragment) fills the content dock; the location
 * navigation (NavigationFragment) slides in over its left edge from the navigation dock. Both
 * children are named in R.layout.tv_root_fragment and reached here through [Content] and
 * [Navigation].
 */
class NavigationHost : Fragment() {

    /** The TV window in the content dock. */
    interface Content {
        fun handleIntent(intent: Intent)
        fun refreshLocation()
    }

    /** The location list in the navigation dock. */
    interface Navigation {
        fun startListening()
        fun isListening(): Boolean
        fun onTabShown()
        fun onTabHidden()
        fun hasFocusWithin(): Boolean
    }

    val controller = NavigationController(this)

    var isNavigationOpen = false
        private set

    private var contentDock: View? = null
    private var navigationDock: View? = null

    val content: Content?
        get() = childFragmentManager.findFragmentById(R.id.tv_content_dock) as? Content

    val navigation: Navigation?
        get() = childFragmentManager.findFragmentById(R.id.tv_navigation_dock) as? Navigation

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tv_root_fragment, container, false) as TvRootFragmentLayout
        contentDock = view.findViewById(R.id.tv_content_dock)
        navigationDock = view.findViewById(R.id.tv_navigation_dock)
        // Moving right out of the open navigation closes it and hands focus back to the window.
        view.setOnFocusSearchListener { focused, direction ->
            if (isNavigationOpen && direction == View.FOCUS_RIGHT && isInNavigation(focused)) {
                closeNavigation()
                contentDock
            } else null
        }
        return view
    }

    override fun onDestroyView() {
        contentDock = null
        navigationDock = null
        super.onDestroyView()
    }

    private fun isInNavigation(view: View?): Boolean {
        var v: View? = view
        while (v != null) {
            if (v === navigationDock) return true
            v = v.parent as? View
        }
        return false
    }

    /** The window is ready for input: the location list starts following the location manager. */
    fun activate() {
        val navigation = navigation ?: return
        if (!navigation.isListening()) navigation.startListening()
    }

    /** A fixed home is set: the window opens on it and the list can load at once. */
    fun startWithFixedHome() {
        closeNavigation()
        activate()
    }

    /** No fixed home yet: the window asks for one first, so the list waits for [activate]. */
    fun startWithoutFixedHome() {
        closeNavigation()
    }

    /** The window's left edge was passed: the navigation opens. */
    fun goBack() {
        openNavigation()
    }

    fun openNavigation() {
        val dock = navigationDock ?: return
        if (isNavigationOpen) return
        isNavigationOpen = true
        activate()
        dock.visibility = View.VISIBLE
        dock.translationX = -dock.width.toFloat()
        dock.animate().translationX(0f)
        navigation?.onTabShown()
        dock.requestFocus()
    }

    fun closeNavigation() {
        val dock = navigationDock ?: return
        if (!isNavigationOpen) return
        isNavigationOpen = false
        navigation?.onTabHidden()
        dock.animate().cancel()
        dock.visibility = View.GONE
        contentDock?.requestFocus()
    }

    /** Returns true when the back press was used to close the navigation. */
    fun handleBackPressed(): Boolean {
        if (!isNavigationOpen) return false
        closeNavigation()
        return true
    }

    fun handleNewIntent(intent: Intent) {
        requireActivity().intent = intent
        content?.handleIntent(intent)
    }

    /** The location search on the location server; the place picked there joins the location list. */
    fun openSearch() {
        val intent = Intent(requireContext(), TvSearchActivity::class.java)
            .putExtra("extraLocationServerUrl", YoServer.locationServerUrl)
            .putExtra("extraLanguage", Strings.languageOf(Strings.getCurrentLocale()))
        startActivityForResult(intent, REQUEST_SEARCH)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_SEARCH || resultCode != Activity.RESULT_OK || data == null) return
        (navigation as? NavigationFragment)?.addLocation(data.getStringExtra("extraLocationId"), data.getStringExtra("extraName"))
    }

    fun openSettings() {
        startActivity(Intent().setClassName(requireContext(), "yo.tv.settings.TvSettingsActivity"))
    }

    fun onLocationSelected() {
        closeNavigation()
    }

    private companion object {
        const val REQUEST_SEARCH = 1
    }
}
