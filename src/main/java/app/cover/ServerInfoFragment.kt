/*
 * Shows the like and download counts for one landscape item and lets the user like it with a
 * toggle, using a ServerInfoViewModel shared with the parent fragment. Every view lookup reads
 * rootView, so bindViews must be called with the inflated root before the view model reports any
 * state. The view model drives the screen through two callbacks: the info callback switches
 * layouts and refreshes both counts, and the vote callback swaps the toggle for a progress
 * indicator while a vote runs. onDestroyView detaches both callbacks before disposing the view
 * model.
 */
package app.cover

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.android.BundleExtensions
import app.pritavan.LandscapeItem
import app.thumbnail2.ViewIds
import app.util2.ArgsBundle
import app.common.CommonViewIds
import app.core.Clock
import app.core.Log2
import di.LoadStatus
import landscape.card.ServerInfoViewModel
import views.ViewUtils

class ServerInfoFragment : Fragment() {
    private lateinit var viewModel: ServerInfoViewModel
    private lateinit var rootView: ViewGroup
    private val tag = "ServerInfoFragment"

    private fun findDownloadsText() = findServerInfoSection().findViewById<TextView>(ViewIds.downloadsText)
    private fun findDownloadsIcon() = findServerInfoSection().findViewById<View>(ViewIds.downloadsIcon)
    /**
     * Views are looked up again on every call rather than cached, so they always come from the
     * current rootView.
     */
    private fun findServerInfoSection() = rootView.findViewById<View>(ViewIds.serverInfoSection)

    private fun findLikeToggle() = rootView.findViewById<CompoundButton>(ViewIds.likeToggle)
    private fun findLikesCountText() = findLikesSection().findViewById<TextView>(ViewIds.likesCountText)
    private fun findLikesIcon() = findLikesSection().findViewById<View>(ViewIds.likesIcon)
    private fun findLikeIndicator() = findLikesSection().findViewById<View>(CommonViewIds.progress)
    private fun findLikesSection() = rootView.findViewById<View>(ViewIds.likesSection)
    /**
     * Both the section and the toggle are switched because either one can change the vote: a click
     * on the section flips the toggle.
     */
    private fun setLikeButtonsClickable(v: Boolean) {
        findLikesSection().isClickable = v
        findLikeToggle().isClickable = v
    }

    /* Called when like checkbox changes state. */
    private fun onLikeChanged(liked: Boolean) {
        Log2.info(tag, "onLikeChanged: liked=$liked")
        viewModel.vote(liked)
    }
    /**
     * With v=true the downloads icon is shown and the downloads text hidden, and with v=false the
     * reverse.
     */
    private fun setServerInfoVisible(v: Boolean) {
        ViewUtils.setVisible(findDownloadsIcon(), v)
        ViewUtils.setVisible(findDownloadsText(), !v)
    }
    private fun applyNotLikedLayout() {
        setLikesSectionVisible(false)
        setServerInfoVisible(false)
        setLikeButtonsClickable(true)
    }
    /**
     * Used for the PROGRESS info state: icons replace the counts and the like controls stop taking
     * clicks until loading ends.
     */
    private fun applyLikedLayout() {
        setLikesSectionVisible(true)
        setServerInfoVisible(true)
        setLikeButtonsClickable(false)
    }
    private fun setLikesSectionVisible(v: Boolean) {
        ViewUtils.setVisible(findLikesCountText(), !v)
        ViewUtils.setVisible(findLikesIcon(), v)
    }
    private fun updateLikesSection() {
        // Throws IllegalStateException when the fragment is not attached, so the update stops
        // before touching any view.
        requireActivity()
        // Throws if the item has no landscapeInfo yet.
        val state = checkNotNull(viewModel.landscapeItem.landscapeInfo)
        // The listener is removed while the checked state is synced, so this programmatic change
        // does not reach onLikeToggled and send a vote.
        findLikeToggle().setOnCheckedChangeListener(null)
        findLikeToggle().isChecked = state.isLiked()
        findLikeToggle().setOnCheckedChangeListener(::onLikeToggled)
        findLikesSection().setOnClickListener(::onLikeIconClicked)

        val serverInfo = state.serverInfo
        // Shows "?" until server info is available.
        val countStr = if (serverInfo != null) Clock.formatCount(serverInfo.likesCount) else "?"
        findLikesCountText().text = countStr

        Log2.info(tag, "updateLikesSection: liked=${state.isLiked()}, count=$countStr")
    }
    private fun updateServerInfoSection() {
        updateLikesSection()
        val state = checkNotNull(viewModel.landscapeItem.landscapeInfo)
        val serverInfo = state.serverInfo
        val view = findServerInfoSection()
        // The whole section is shown only when the view model says the item can be voted on.
        ViewUtils.setVisible(view, viewModel.isVotable())
        val downloadsStr = if (serverInfo != null) Clock.formatCount(serverInfo.downloadsCount) else "?"
        view.findViewById<TextView>(ViewIds.downloadsText).text = downloadsStr
        Log2.info(tag, "updateServerInfoSection: downloads=$downloadsStr")
    }
    private fun onLikeToggled(button: CompoundButton, liked: Boolean) = onLikeChanged(liked)
    private fun onLikeIconClicked(view: View) {
        // The listener is attached at this point, so flipping the state also calls onLikeToggled
        // and votes, the same as tapping the toggle itself.
        findLikeToggle().isChecked = findLikeToggle().isChecked.not()
    }

    fun bindViews(view: View) {
        rootView = view as ViewGroup
        // requireArguments throws if no arguments were set, and the map includes the "item" JSON
        // written by newInstance.
        viewModel.applyArgs(ArgsBundle(BundleExtensions.toMap(requireArguments())))
        ViewUtils.setVisible(findServerInfoSection(), viewModel.isVotable())
        // Assigning the callbacks again replaces the ones set in onCreate.
        registerStateCallbacks()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the parent fragment, so it is shared with anything else
        // using that owner, and requireParentFragment throws if this fragment is hosted directly
        // by an activity.
        viewModel = ViewModelProvider(requireParentFragment()).get(ServerInfoViewModel::class.java)
        registerStateCallbacks()
    }

    private fun registerStateCallbacks() {
        // Any status other than PROGRESS is treated as finished loading.
        viewModel.infoStateCallback = {
            if (it == LoadStatus.PROGRESS) {
                applyLikedLayout()
            } else {
                applyNotLikedLayout()
                updateServerInfoSection()
            }
        }
        viewModel.voteStateCallback = {
            if (it == LoadStatus.PROGRESS) {
                ViewUtils.setVisible(findLikeIndicator(), true)
                ViewUtils.setVisible(findLikeToggle(), false)
                setLikeButtonsClickable(false)
            } else {
                ViewUtils.setVisible(findLikeIndicator(), false)
                ViewUtils.setVisible(findLikeToggle(), true)
                setLikeButtonsClickable(true)
                // Re-reads the stored liked state and count once the vote is no longer in
                // progress.
                updateLikesSection()
            }
        }
    }

    override fun onDestroyView() {
        // The callbacks are cleared before dispose, so a late status change cannot touch views
        // that are being destroyed.
        viewModel.infoStateCallback = null
        viewModel.voteStateCallback = null
        viewModel.dispose()
        super.onDestroyView()
    }

    companion object {
        fun newInstance(item: LandscapeItem): ServerInfoFragment {
            val fragment = ServerInfoFragment()
            val bundle = Bundle()
            // The item is stored as JSON under "item", which bindViews passes on to the view
            // model.
            bundle.putString("item", item.toJsonString())
            fragment.arguments = bundle
            return fragment
        }
    }
}
