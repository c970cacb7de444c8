/*
 * Shows one landscape as a card on a single RecyclerView whose ConcatAdapter stacks a cover
 * header, the comments, a status footer with retry, and placeholder rows. createView builds the
 * list and the reply fragment, onCreate and onViewCreated hook up the view model callbacks and
 * child fragments, and onHeaderViewBound fills the header once its view holder inflates it.
 * headerView is the shared handle to that header and is null before binding, after onDestroyView
 * and after a rotation outside the dialog activity. Sharing waits on cover and manifest loading
 * through isSharePending, and unlocking runs a rewarded ad or opens a store.
 */
package app.landscape.card

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import app.activity.BaseCardFragment
import app.activity.MenuItem2
import app.activity.TextInputDialog
import app.android.BundleExtensions
import app.android.BundleMapper
import app.android.DrawableUtils
import app.android.ToastUtils
import app.pritavan.LandscapeItem
import app.debug.ShareController
import app.debug.SurpriseDialog
import app.debug.SurpriseMenuAdapter
import app.card.ActionDimens
import app.actions.ActionModeMenuBuilder
import app.dialog.DialogFactory
import app.dialog.ButtonState
import uistate.DialogRequest
import app.dialog.ExternalLaunch
import di.LoadStatus
import uimodel.PropertyItem
import dialog.ConfirmDialog
import app.binding.GeoBindingDialog
import app.cover.CoverFragment
import app.cover.CoverViewHolder
import app.cover.FooterAdapter
import app.cover.ErrorViewHolder
import app.cover.LandscapeShareController
import app.cover.PlaceholderAdapter
import app.cover.ServerInfoFragment
import app.cover.SingleCoverAdapter
import app.comment.CommentInputFragment
import app.comment.CommentsFragment
import app.comment.CommentFragment
import app.comments.ui.CommentItem
import app.comment.CommentsAdapter
import app.loader.CommentsViewModel
import app.loader.SignInViewModel
import app.resources2.ColorIds
import app.resources2.DimenIds
import app.resources2.IconIds
import app.thumbnail.BitmapThumbnailLoader
import app.thumbnail2.ViewIds
import app.thumbnail2.LayoutIds
import app.thumbnail2.DimenIds as ThumbDimenIds
import app.thumbnail2.ColorIds as ThumbColorIds
import app.launcher.ValdeRoLauncher
import store.StoreNavigator
import app.telemetry.CrashReporting
import app.util2.ArgsBundle
import i18n.Strings
import app.ui.recycler.ItemSpacingDecoration
import app.core.Log2
import app.core.DebugFlags
import views.ViewUtils
import v4.AppContext
import app.flags.AppBuildInfo
import app.fragment.FragmentUtils
import landscape.card.CoverViewModel
import landscape.card.LandscapeCardViewModel
import menu.BackClickListener
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.ui.view.ProgressView
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch
import rs.lib.mp.event.EventListeners
import rs.lib.mp.pixi.Point2
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import app.ads.RewardedAdController
import app.loader.LogMessage
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem

/**
 * Header lookups go through headerView: callers that can run before binding return early on null,
 * while getters such as shareContainer and the login buttons throw through error() instead.
 */
class LandscapeCardFragment : BaseCardFragment() {
    /**
     * One-shot bridge from the ad controller back to the fragment: on the first finish event it
     * unhooks itself, passes the result to the view model, disposes the controller and clears
     * rewardedVideoFlow, so onResume, onPause and onDestroyView no longer touch it.
     */
    private class RewardFinishListener(
        private val adController: RewardedAdController,
        private val fragment: LandscapeCardFragment
    ) : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            // The unchecked cast throws ClassCastException if the finish signal carries any other
            // event type.
            onFinish(e as RewardedVideoWithFallbackViewModel.FinishEvent)
        }

        fun onFinish(value: RewardedVideoWithFallbackViewModel.FinishEvent) {
            // Removing the listener before dispose means no later finish event reaches this object
            // again.
            adController.viewModel.onFinish.removeListener(this)
            fragment.viewModel.onRewardedVideoFinished(value.result)
            adController.dispose()
            fragment.rewardedVideoFlow = null
        }
    }

    /**
     * Adapts a nullable show flag to updateBindingDialog, which throws on null.
     */
    private class DialogShowChangeHandler(private val fragment: LandscapeCardFragment) : (Boolean?) -> Unit {
        override fun invoke(p1: Boolean?) = applyDialogShowChange(p1)

        private fun applyDialogShowChange(value: Boolean?) {
            fragment.updateBindingDialog(value)
        }
    }

    /**
     * Treats the string as a binding id and lets forwardSummary show the matching item's title.
     */
    private class BindingTextHandler(private val fragment: LandscapeCardFragment) : (String) -> Unit {
        override fun invoke(p1: String) = applyBindingChange(p1)

        private fun applyBindingChange(s: String) {
            fragment.forwardSummary(s)
        }
    }

    /**
     * Same forwarding as BindingTextHandler: the string is mapped to a binding item title by
     * forwardSummary.
     */
    private class BindingChangeHandler(private val fragment: LandscapeCardFragment) : (String) -> Unit {
        override fun invoke(p1: String) = applyBindingChange(p1)

        private fun applyBindingChange(s: String) {
            fragment.forwardSummary(s)
        }
    }

    /**
     * Same routing as DialogShowChangeHandler: true opens the geo binding dialog, false dismisses
     * it.
     */
    private class BindingDialogShowHandler(private val fragment: LandscapeCardFragment) : (Boolean?) -> Unit {
        override fun invoke(p1: Boolean?) = applyDialogShowChange(p1)

        private fun applyDialogShowChange(value: Boolean?) {
            fragment.updateBindingDialog(value)
        }
    }

    /**
     * Maps a picked position to the id of the item at that position in the list it was built with;
     * an out-of-range index throws IndexOutOfBoundsException.
     */
    private class SurpriseItemSelector(
        private val items: List<LandscapeSurpriseMenuItem>,
        private val fragment: LandscapeCardFragment
    ) : (Int) -> Unit {

        override fun invoke(p1: Int) = selectItem(p1)

        private fun selectItem(index: Int) {
            val item = items[index]
            val id = item.id
            fragment.viewModel.onSurpriseSelected(id)
        }
    }

    /**
     * A null bitmap leaves the image view untouched; a real one switches the view to CENTER_CROP
     * before it is shown.
     */
    private class ImageBitmapApplier(private val imageView: ImageView) : (Bitmap?) -> Unit {
        override fun invoke(p1: Bitmap?) = applyBitmap(p1)

        private fun applyBitmap(bitmap: Bitmap?) {
            bitmap?.let {
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Scrolls the comment at index into place first and only then runs the action, so the action
     * sees the list already moved.
     */
    private class IndexThenActionRunner(private val fragment: LandscapeCardFragment, private val index: Int, private val action: () -> Unit) :
        () -> Unit {
        override fun invoke() {
            fragment.scrollItemToBottom(index)
            action()
        }
    }

    /**
     * Registers a layout callback before opening the reply input, so the layout pass caused by the
     * input can scroll the same comment back into place; the input then opens for message with
     * text.
     */
    private class CommentAttachAction(private val fragment: LandscapeCardFragment, private val message: LogMessage, private val text: String, private val index: Int) :
        () -> Unit {
        override fun invoke() {
            ViewUtils.doOnGlobalLayout(fragment.recyclerView(), LayoutLogAction(fragment, index))
            fragment.commentFragmentReply().showInput(message, text)
        }

        private class LayoutLogAction(private val fragment: LandscapeCardFragment, private val index: Int) :
            () -> Unit {
            override fun invoke() {

                // on layout recycler view scroll
                val recyclerView = fragment.recyclerView()
                // The height is read only for the log; scrollItemToBottom reads it again itself.
                val height = fragment.recyclerView().height
                Log2.logToOutputs("PritaVan::LandscapeCardFragment", "onGlobalLayout: $recyclerView $height")
                fragment.scrollItemToBottom(index)
            }
        }
    }

    /**
     * Rebuilds the property switches for the given item through bindSettingsSwitches.
     */
    private class LandscapePropertiesHandler(private val fragment: LandscapeCardFragment) : (LandscapeItem) -> Unit {
        override fun invoke(p1: LandscapeItem) = applyPropertiesSection(p1)

        private fun applyPropertiesSection(landscapeItem: LandscapeItem) {
            fragment.bindSettingsSwitches(landscapeItem)
        }
    }

    /**
     * Passes the entered text to CommentsViewModel.updateName.
     */
    private class CommentTextHandler(private val fragment: LandscapeCardFragment) : (String) -> Unit {
        override fun invoke(p1: String) = submitComment(p1)

        private fun submitComment(text: String) {
            fragment.commentsViewModel.updateName(text)
        }
    }

    /**
     * Cancels the pending sign-in on the comments view model.
     */
    private class CommentsRefreshAction(private val fragment: LandscapeCardFragment) : () -> Unit {
        override fun invoke() {
            fragment.commentsViewModel.cancelSignIn()
        }
    }

	/**
	 * Created in onCreate; touching it earlier throws UninitializedPropertyAccessException.
	 */
	private lateinit var viewModel: LandscapeCardViewModel
	private lateinit var rootView: ViewGroup
	/**
	 * Set by onHeaderViewBound and cleared in onDestroyView and on an orientation change outside
	 * LandscapeCardDialogActivity.
	 */
	private var headerView: View? = null
	/**
	 * Assigned in onHeaderViewBound; forwardSummary writes to it, so a selected-id change must not
	 * reach that method before the header is bound.
	 */
	private lateinit var bindingProperty: PropertyView
	/**
	 * Created in createView and released in onDestroyView; startShare replaces its three listeners
	 * on every share.
	 */
	private lateinit var myLandscapeCoverShareController: LandscapeShareController
	private lateinit var toolbar: Toolbar

	/**
	 * The geo binding dialog while it is on screen; it is non-null exactly between show in
	 * updateBindingDialog and the dismiss listener, which is how updateBindingDialog tells whether
	 * any work is needed.
	 */
	private var dialog: Dialog? = null
	/**
	 * Dismissed and cleared in onDestroyView.
	 */
	private var alertDialog: AlertDialog? = null

	/**
	 * Status bar color captured by setupToolbar in portrait before the bar is set to black, and
	 * put back by onHiddenChanged when the card is hidden.
	 */
	private var savedStatusBarColor = Color.TRANSPARENT

	private val defaultStatusBarColor = Color.BLACK
	/**
	 * True while a share waits for the cover or the manifest; startShare, onCoverLoadingFinished
	 * and a pending onManifestLoaded clear it.
	 */
	private var isSharePending = false

	/**
	 * The running rewarded ad; it gets pause and resume from the lifecycle and is nulled by
	 * RewardFinishListener or onDestroyView.
	 */
	private var rewardedVideoFlow: RewardedAdController? = null

	private lateinit var coverViewModel: CoverViewModel

	private lateinit var signInViewModel: SignInViewModel

	private lateinit var commentsViewModel: CommentsViewModel

	/**
	 * Used only by the landscape thumbnail path; each setup clears the previous bitmap before
	 * replacing the loader.
	 */
	private var thumbnailLoader: BitmapThumbnailLoader? = null

	/**
	 * True on every phone or tablet build whatever the rotation; the landscape layout path runs
	 * only when neither flag is set and the configuration orientation is not portrait.
	 */
	private val isPortrait: Boolean
		get() = AppBuildInfo.isPhone || AppBuildInfo.isTablet || AppContext.get().context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

	/**
	 * Orientation of the card - used to detect change on device rotation
	 */
	private var orientation: Int = -1

	/**
	 * Lazy because requireContext only works once the fragment is attached; the value is 1.5 times
	 * ActionDimens truncated, so 96 gives 144. JvmName keeps the generated getter from clashing
	 * with the getCoverSize method on the JVM.
	 */
	@get:JvmName("getCoverSizeProperty") private val coverSize by lazy {
		val actionDimens = ActionDimens.get(requireContext())
		(actionDimens * 1.5f).toInt()
	}

	init {
		// Runs at construction, so the log tag is in place before any lifecycle callback logs.
		setLogTag(TAG)
	}

	/**
	 * Returns at once while the header is unbound. In portrait the toolbar gets its background
	 * color, its children are tinted, and the status bar goes black after its old color is saved.
	 */
	private fun setupToolbar() {
		val rootView = this.headerView ?: return
		val activity = requireActivity() as AppCompatActivity
		this.toolbar = rootView.findViewById<Toolbar>(ViewIds.toolbar)
		activity.setSupportActionBar(this.toolbar)
		toolbar.setNavigationOnClickListener(BackClickListener(activity))
		val isPortrait = isPortrait
		if (isPortrait) {
			val color = ContextCompat.getColor(activity, ThumbColorIds.toolbarBackground)
			toolbar.setBackgroundColor(color)
			tintToolbarChildren()
		}
		if (isPortrait) {
			// Saving first lets onHiddenChanged restore the color the activity had before the card
			// changed it.
			this.savedStatusBarColor = activity.window.statusBarColor
			activity.window.statusBarColor = this.defaultStatusBarColor
		}
		val actionBar = activity.supportActionBar
		actionBar?.setDisplayHomeAsUpEnabled(true)
	}

	/**
	 * Only children present at call time are tinted, so onCreateOptionsMenu calls this again after
	 * adding its items.
	 */
	private fun tintToolbarChildren() {
		val activity = requireActivity()
		val n = toolbar.childCount
		for (i in 0..<n) {
			toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(activity, ColorIds.toolbarItemBackground))
		}
	}

	/**
	 * A null item throws and a header without the properties section returns; empty settings hide
	 * the section. Otherwise the section is cleared and refilled on every call, so repeated
	 * landscapeItem emissions replace the switches instead of adding duplicates; entries that are
	 * not PropertyItem produce no switch.
	 */
	private fun bindSettingsSwitches(item: LandscapeItem?) {
		item ?: error("Required value was null.")
		val group = headerView?.findViewById<ViewGroup>(ViewIds.propertiesSection) ?: return
		val settings = viewModel.getPropertyItems()
		if (settings.isEmpty()) {
			ViewUtils.setVisible(group, false)
			return
		}
		ViewUtils.setVisible(group, true)
		group.removeAllViews()
		settings.forEachIndexed { index, state ->
			if (state is PropertyItem) {
				val switch = YoSwitch(requireContext())
				switch.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				switch.setSummary(null)
				switch.setText(state.label)
				switch.setChecked(state.isChecked())
				// The view model gets the item's own index rather than the list position, so
				// skipped entries do not shift which property a switch changes.
				switch.setOnCheckedChangeListener { buttonView, isChecked -> onSwitchToggled(state.index, buttonView, isChecked) }
				group.addView(switch)
			}
		}
	}

	/**
	 * Fills the geo binding row from geoBindingViewModel: title, visibility from isGeoBinding, and
	 * the title of the currently selected item as summary.
	 */
	private fun bindPropertyView() {
		val padding = resources.getDimensionPixelSize(DimenIds.baseMargin)
		bindingProperty.setTopBottomPadding(padding)
		bindingProperty.setTitle(viewModel.geoBindingViewModel.title)
		ViewUtils.setVisible(bindingProperty, viewModel.isGeoBinding())
		val selectedItem = viewModel.geoBindingViewModel.findSelectedItem()
		bindingProperty.setSummary(selectedItem.title)
		bindingProperty.setOnClickListener { onPropertyClick() }
	}

	private fun onPropertyClick() {
		// The dialog opens indirectly: bindingShowObserver sees the change and calls
		// updateBindingDialog, keeping view model state and dialog in step.
		viewModel.geoBindingViewModel.show.value = true
	}

	/**
	 * Unhooks the loading listener first because setupCoverSection adds it again, so rebinding the
	 * header does not register it twice; the old thumbnail bitmap is released too.
	 */
	private fun setupCover(rootView: View) {
		coverViewModel.loading.removeListener(coverLoadingListener)
		thumbnailLoader?.clearBitmap()
		if (isPortrait) {
			setupCoverSection(rootView as ViewGroup)
		} else {
			setupCoverFallback()
		}
	}

	private fun setupCoverSection(cardView: ViewGroup) {
		// Drops any CoverFragment left from an earlier header bind so only one stays attached.
		FragmentUtils.removeByTag(childFragmentManager, "CoverFragment")
		val item = viewModel.landscapeItem.value ?: return
		val coverFragment = CoverFragment.newInstance(item)
		// commitNow attaches the fragment before setupViews is called on it below.
		childFragmentManager.beginTransaction().add(coverFragment, "CoverFragment").commitNow()
		val coverView = ViewUtils.getLayoutInflater(cardView).inflate(LayoutIds.cover, cardView, false)
		cardView.findViewById<ViewGroup>(ViewIds.coverContainer).addView(coverView)
		cardView.setOnClickListener { viewModel.onOpenClicked() }
		coverFragment.setupViews(coverView)
		// These listeners drive the share state machine through onCoverLoading and
		// onCoverLoadingFinished.
		coverViewModel.loading.addListener(coverLoadingListener)
		coverViewModel.urlReady.addListener(coverLoadedListener)
	}

	// Landscape orientation shows a plain thumbnail instead of the cover fragment
	private fun setupCoverFallback() {
		// Returns early without an image view or item. The title is capped at the cover width
		// minus two base margins, so a cover of 144 with a margin of 16 leaves 112, and the image
		// becomes a coverSize square before a new loader fetches the thumbnail.
		val imageView = imageCoverImage() ?: return
		val item = viewModel.landscapeItem.value ?: return
		thumbnailLoader?.clearBitmap()
		titleView?.maxWidth = coverSize - resources.getDimensionPixelSize(DimenIds.baseMargin) * 2
		val layoutParams = imageView.layoutParams
		layoutParams.width = coverSize
		layoutParams.height = coverSize
		imageView.layoutParams = layoutParams
		// Null bitmaps pass straight through and clear the image.
		val listener = EventListeners.create { bitmap: Bitmap? -> imageView.setImageBitmap(bitmap) }
		val loader = BitmapThumbnailLoader(requireContext())
		loader.thumbnailSize = Point2(coverSize.toFloat(), coverSize.toFloat())
		loader.onLoaded.addListener(listener)
		loader.loadThumbnail(item)
		thumbnailLoader = loader
		imageCoverContainer().setOnClickListener { onCoverClick() }
	}

	/**
	 * Only remote or native landscapes get this section. The layout is inflated against the
	 * fragment's root for its layout params, added to serverInfoSection and bound by
	 * ServerInfoFragment, which must already be registered under its tag.
	 */
	private fun setupServerInfo(cardView: View) {
		if (!viewModel.isRemoteOrNative()) {
			return
		}
		val inflater = ViewUtils.getLayoutInflater(cardView)
		val group = inflater.inflate(LayoutIds.serverInfo, view as ViewGroup, false) as ViewGroup
		cardView.findViewById<ViewGroup>(ViewIds.serverInfoSection).addView(group)
		serverInfoFragment().bindViews(group)
	}

	private fun getContainerView(): ViewGroup? {
		return headerView?.findViewById<ViewGroup>(ViewIds.coverStatusSection)
	}

	/**
	 * Returns the cover loading indicator, whose visibility follows coverViewModel.loading.
	 */
	private fun coverContainer(): View? {
		return headerView?.findViewById<View>(ViewIds.coverLoadingIndicator)
	}

	/**
	 * Returns the comment edit section; throws while the header is unbound.
	 */
	private fun shareContainer(): View {
		val headerView = this.headerView
		return headerView?.findViewById<View>(ViewIds.commentEditSection) ?: error("Required value was null.")
	}

	private fun progressView() : ProgressView {
		return rootView.findViewById<ProgressView>(ViewIds.progressView)
	}

	private fun recyclerView() : RecyclerView {
		return rootView.findViewById<RecyclerView>(R.id.recycler_view)
	}

	/**
	 * Throws if called before createView has set the adapter.
	 */
	private fun getConcatAdapter() : ConcatAdapter {
		return (recyclerView().adapter ?: error("Required value was null.")) as ConcatAdapter
	}

	/**
	 * Indices 0 to 3 follow the order of addAdapter calls in createView; reordering those calls
	 * breaks these casts.
	 */
	private fun headerAdapter() : SingleCoverAdapter {
		return getConcatAdapter().adapters[0] as SingleCoverAdapter
	}

	private fun commentsAdapter() : CommentsAdapter {
		return getConcatAdapter().adapters[1] as CommentsAdapter
	}

	private fun footerAdapter() : FooterAdapter {
		return getConcatAdapter().adapters[2] as FooterAdapter
	}

	private fun placeholderAdapter() : PlaceholderAdapter {
		return getConcatAdapter().adapters[3] as PlaceholderAdapter
	}

	/**
	 * The tags here must match those used when the child fragments are added; a missing fragment
	 * makes the cast throw.
	 */
	private fun commentFragmentReply(): CommentFragment {
		return childFragmentManager.findFragmentByTag("ReplyFragment") as CommentFragment
	}

	private fun commentEditFragment(): CommentInputFragment {
		return childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentInputFragment
	}

	private fun commentsFragment(): CommentsFragment {
		return childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment
	}

	private fun landscapeHintView(): View? {
		return headerView?.findViewById<View>(ViewIds.coverStatusIcon)
	}

	/**
	 * Each read also sets the title bold, so every access reapplies the typeface.
	 */
	private val titleView: TextView?
		get() {
			val headerView = this.headerView ?: return null
			return headerView.findViewById<TextView>(ViewIds.title)?.apply { setTypeface(Typeface.DEFAULT_BOLD) }
		}

	/**
	 * Bundle.getBoolean gives false for a missing key, so this throws only when the arguments are
	 * null.
	 */
	private val isScrollToComments: Boolean
		get() {
	        return arguments?.getBoolean("scrollToComments") ?: error("Required value was null.")
    	}

	/**
	 * Null when the arguments or the key are missing; passed on to CommentsFragment.
	 */
	private val commentHex: String?
		get() {
            return arguments?.getString("commentHex")
    	}

	private fun getLoginButton(): Button {
	    val cardView = this.headerView
		return cardView?.findViewById<Button>(ViewIds.loginButton) ?: error("Required value was null.")
	}

	private fun getLogoutButton(): Button {
	    val cardView = this.headerView
		return cardView?.findViewById<Button>(ViewIds.logoutButton) ?: error("Required value was null.")
	}

	/**
	 * A hidden button keeps its earlier text and listener; a visible one loses its icon, takes the
	 * state's text and reports clicks as onUnlockRetried.
	 */
	private fun bindPrimaryButton(state: ButtonState) {
		val cardView = this.headerView
		val button = cardView?.findViewById<MaterialButton>(ViewIds.primaryButton) ?: return
		ViewUtils.setVisible(button, state.visible)
		if (!state.visible) return

		button.icon = null
		button.setText(state.text)
		button.setOnClickListener { onPrimaryButtonClick() }
	}

	/**
	 * Same as bindPrimaryButton but with the secondary icon and onUnlockTapped.
	 */
	private fun bindSecondaryButton(state: ButtonState) {
		val cardView = this.headerView
		val button = cardView?.findViewById<MaterialButton>(ViewIds.secondaryButton) ?: return
		ViewUtils.setVisible(button, state.visible)
		if (!state.visible) return
		button.setText(state.text)
		button.setIcon(ContextCompat.getDrawable(requireContext(), IconIds.secondaryAction))
		button.setOnClickListener { onSecondaryButtonClick() }
	}

	/**
	 * Shows or hides the unlock separator and section; only when visible are the text, button and
	 * ad request click filled in. The !! lookups throw if the header lacks these views.
	 */
	private fun updateUnlockPanel(visible: Boolean) {
		val cardView = this.headerView ?: return
		ViewUtils.setVisible(cardView.findViewById<View>(ViewIds.unlockSeparator), visible)
		val imageCover = cardView.findViewById<ViewGroup>(ViewIds.unlockSection)!!
		imageCover.visibility = if (visible) View.VISIBLE else View.GONE
		if (!visible) return
		val text = cardView.findViewById<TextView>(ViewIds.unlockText)!!
		text.text = Strings.getNumeric(3)
		val button = cardView.findViewById<MaterialButton>(ViewIds.unlockButton)!!
		button.text = Strings.getDefault()
		button.icon = ContextCompat.getDrawable(requireContext(), IconIds.unlock)
		button.setOnClickListener { requestUnlockAd() }
		setButtonWidthRatio(button)
	}

	/**
	 * With the debug skip flag, or when ads cannot be requested, the view model is told the ad
	 * finished with RewardedVideoResult(1) and no ad is shown. Otherwise a controller is started
	 * and kept so lifecycle callbacks can reach it.
	 */
	private fun requestUnlockAd() {
		val activity = requireActivity()
		if (DebugFlags.isRewardedVideoSkipped) {
			viewModel.onRewardedVideoFinished(RewardedVideoResult(1))
			return
		}
		if (!YoModel.ad.canRequestAds) {
			viewModel.onRewardedVideoFinished(RewardedVideoResult(1))
			return
		}
		val flow = RewardedAdController(activity)
		// The finish listener is attached before start, so a finish raised during start still
		// reaches it.
		flow.viewModel.onFinish.addListener(RewardFinishListener(flow, this))
		flow.start()
		rewardedVideoFlow = flow
	}

	private fun getCoverSize(): Int {
		return coverSize
	}

	/**
	 * Landscape only: the button takes 60 percent of the window width left beside the cover, so a
	 * 1920 wide window with a 144 cover gives (1920 - 144) * 0.6 = 1065.6, truncated to 1065.
	 */
	private fun setButtonWidthRatio(button: View) {
		if (isPortrait) return
		val width = (requireActivity().window.decorView.width - getCoverSize()) * .6f
		button.layoutParams = button.layoutParams.apply {
			this.width = width.toInt()
		}
	}

	private fun imageCoverContainer(): View {
		return headerView?.findViewById<View>(ViewIds.coverImageContainer) ?: error("Required value was null.")
	}

	private fun imageCoverImage(): ImageView? {
		return imageCoverContainer().findViewById<ImageView>(ViewIds.coverImage)
	}

	private fun onPrimaryButtonClick() {
		viewModel.onUnlockRetried()
	}

	private fun onSecondaryButtonClick() {
		viewModel.onUnlockTapped()
	}

	private fun onRecyclerTouch(view: View, event: MotionEvent): Boolean {
		// When the reply input is open, a tap on the list closes it
		return handleEditDismissTouch(event)
	}

	/**
	 * Only ACTION_UP with the reply input open is handled: the input closes and the event is
	 * reported as consumed. Every other event returns false.
	 */
	private fun handleEditDismissTouch(event: MotionEvent): Boolean {
		if (event.action == MotionEvent.ACTION_UP && commentFragmentReply().isInputVisible) {
			commentFragmentReply().hideInput()
			return true
		}
		return false
	}

	/**
	 * Hiding restores the saved status bar color and lifts any orientation lock; showing again in
	 * portrait sets the bar back to black.
	 */
	override fun onHiddenChanged(hidden: Boolean) {
		val context: Activity = requireActivity()
		val isPortrait: Boolean = this.isPortrait
		if (hidden) {
			context.window.statusBarColor = this.savedStatusBarColor
			context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
		} else if (isPortrait) {
			context.window.statusBarColor = this.defaultStatusBarColor
		}
	}


    /**
     * Hooks up callbacks that need no views, so they outlive a view recreation. The card, comments
     * and cover view models are scoped to this fragment, while SignInViewModel comes from the
     * activity. The starting orientation is saved for onConfigurationChanged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
		orientation = resources.configuration.orientation
		viewModel = ViewModelProvider(this)[LandscapeCardViewModel::class.java]
		viewModel.deleteDialog.observe { request -> showConfirmDialog(request) }
		viewModel.onProgressViewVisibilityChanged = { show ->
			if (show) showPleaseWait() else hideProgressOf()
		}
		// Finishes the activity with the view model's code, its args as a Bundle, and the uri
		// parsed when present.
		viewModel.onFinish = { data ->
			val uri = data.uri
			finishWithResult(data.code, BundleMapper.toBundleOrThrow(data.args.toMap()), if (uri != null) Uri.parse(uri) else null)
		}
		viewModel.onShowToast = { message ->
			Toast.makeText(requireActivity(), message.text, ToastUtils.toToastLength(message.duration)).show()
		}
		viewModel.optionsRequest.observe { request -> showOptionsDialog(request) }
		viewModel.onUnlockRequested = { showUnlockScreen() }
		val activity = requireActivity()
		this.commentsViewModel = ViewModelProvider(this)[CommentsViewModel::class.java]
		coverViewModel = ViewModelProvider(this)[CoverViewModel::class.java]
		// Empty or null author text hides the title; tapping it runs the cover's URL action.
		// Before the header is bound titleView is null and nothing happens.
		coverViewModel.photoAuthor.observe { text ->
			titleView?.let {
				ViewUtils.setVisible(it, !text.isNullOrEmpty())
			}
			titleView?.text = text
			titleView?.setOnClickListener { coverViewModel.runUrlAction() }
		}
		// Each cover signal updates its own indicator, then updateCoverStatusSection recomputes
		// the section that holds both.
		coverViewModel.loading.observe { loading ->
			coverContainer()?.visibility = if (loading) View.VISIBLE else View.GONE
			updateCoverStatusSection()
		}
		coverViewModel.urlReady.observe { ready ->
			landscapeHintView()?.visibility = if (ready) View.VISIBLE else View.GONE
			updateCoverStatusSection()
		}
		// Activity scope, so every fragment of the same activity shares this sign-in state.
		signInViewModel = ViewModelProvider(activity)[SignInViewModel::class.java]
		setOptionsMenuEnabled(true)
		// Launch requests without data are ignored.
		viewModel.onEditLandscape = { launchInfo ->
			launchInfo.data?.let { launchPendingActivity(ExternalLaunch(it, launchInfo.args, launchInfo.requestCode)) }
		}
    }

	private fun onCoverClick() {
		viewModel.onOpenClicked()
	}

	/**
	 * Tablets get no menu from here. The menu is rebuilt from scratch: selected actions always
	 * show as white icons, the rest go to the overflow tinted with the menu icon color. All items
	 * share order 1, so insertion order decides placement.
	 */
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		if (AppBuildInfo.isTablet) return

		menu.clear()
		val landscapeActionsState = viewModel.optionsFlags.value
		val activity = requireActivity()
		for (action in landscapeActionsState.actions.items.filter { it.selected }) {
			val item = menu.add(Menu.NONE, action.id, 1, action.title)
			item.icon = DrawableUtils.getTintedDrawable(activity, DialogFactory.mapActionToIcon(action.id), Color.WHITE)
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
		}
		for (action in landscapeActionsState.actions.items.filter { !it.selected }) {
			val item = menu.add(Menu.NONE, action.id, 1, action.title)
			item.icon = DrawableUtils.getTintedDrawable(activity, DialogFactory.mapActionToIcon(action.id), ContextCompat.getColor(requireContext(), ColorIds.menuIcon))
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		}
		ActionModeMenuBuilder.enableOptionalIcons(menu)
		tintToolbarChildren()
	}

	/**
	 * Item ids are the action ids set in onCreateOptionsMenu: 2 opens the surprise menu, 16 starts
	 * a share, the listed ids go to the view model, and anything else falls through to super.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when(item.itemId) {
			2 -> {
				showSurpriseMenu()
				return true
			}
			16 -> {
				onShareClick()
				return true
			}
			1,
			4096,
			65536,
			1048576,
			16777216,
			268435456 -> {
				viewModel.onMenuAction(item.itemId)
				return true
			}
		}

		return super.onOptionsItemSelected(item)
	}

	/**
	 * Tears down what the view held: dialog, share controller, thumbnail, observers, the ad flow
	 * and view model loading. headerView is nulled just before super, so late callbacks find no
	 * header and return.
	 */
	override fun onDestroyView() {
		alertDialog?.dismiss()
		alertDialog = null
		myLandscapeCoverShareController.release()
		thumbnailLoader?.let {
			it.clearBitmap()
			thumbnailLoader = null
		}
		if (DebugFlags.isDebug) {
			signInViewModel.cancelTokenRequest()
		}

		// The comment observers are registered in onHeaderViewBound, so they are removed only when
		// a header was bound.
		if (headerView != null) {
			commentsViewModel.isSigningIn.removeObserver(this.progressObserver)
			commentsViewModel.comments.removeObserver(this.commentsListObserver)
		}

		rewardedVideoFlow?.dispose()
		rewardedVideoFlow = null

		// These removeObserver calls pass the same observer instances registered in onViewCreated.
		viewModel.geoBindingViewModel.show.removeObserver(bindingShowObserver)
		viewModel.geoBindingViewModel.selectedId.removeObserver(bindingSelectedIdObserver)
		viewModel.landscapeItem.removeObserver(landscapeItemObserver)

		viewModel.cancelLoading()

		this.headerView = null
		super.onDestroyView()
	}

    companion object {
        private const val TAG = "PritaVan::LandscapeCardFragment"

    }

	/**
	 * Wires the view-bound callbacks and observers, hands the arguments to
	 * viewModel.onViewCreated, then needs a landscape item to go on. The three child fragments are
	 * added only on a fresh start; after recreation the fragment manager restores them under the
	 * same tags.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		viewModel.landscapeItem.observe(landscapeItemObserver)
		viewModel.onVideoSectionUpdated = { visible ->
			updateUnlockPanel(visible)
		}
		viewModel.onOpenButtonUpdated = { state ->
			bindPrimaryButton(state)
		}
		viewModel.onUnlockButtonUpdated = { state ->
			bindSecondaryButton(state)
		}
		viewModel.onManifestLoaded = { loaded ->
			onManifestLoaded(loaded)
		}
		viewModel.onViewCreated(ArgsBundle(BundleExtensions.toMap(requireArguments())))
		viewModel.geoBindingViewModel.show.observe(bindingShowObserver)
		viewModel.geoBindingViewModel.selectedId.observe(bindingSelectedIdObserver)

		val item = viewModel.landscapeItem.value ?: return

		val hasSavedInstanceState = savedInstanceState != null
		if (!hasSavedInstanceState) {
			val serverInfoFragment = ServerInfoFragment.newInstance(item)
			childFragmentManager.beginTransaction().add(serverInfoFragment, "ServerInfoFragment").commit()
			val commentsFragment = CommentsFragment.newInstance(item.shortId, commentHex)
			childFragmentManager.beginTransaction().add(commentsFragment, "CommentsFragment").commit()
			commentsFragment.callback = { status ->
				if (recyclerView().isComputingLayout) {
					Log2.w(TAG, "onCommentLoadingStatusChange: isComputingLayout=${recyclerView().isComputingLayout}")
					recyclerView().post {
						commentsAdapterStatus(status)
					}
				} else {
					commentsAdapterStatus(status)
				}
			}
			// Tagged for commentEditFragment; onHeaderViewBound sets up its views.
			val commentInputFragment = CommentInputFragment()
			childFragmentManager.beginTransaction().add(commentInputFragment, "CommentEditFragment").commit()
		}
	}

	/**
	 * Returns silently when the landscape has no manifest or surprise menu. Menu items are built
	 * in the same order as children, so the picked position maps straight to
	 * children[position].id.
	 */
	private fun showSurpriseMenu() {
		val menuItems = ArrayList<MenuItem2>()
		val landscapeItem = viewModel.landscapeItem.value
		val landscapeInfo = landscapeItem?.info
		val surpriseMenuUi = landscapeInfo?.manifest?.surpriseMenuUi ?: return
		val children = surpriseMenuUi.children
		for (item in children) {
			val menuItem = MenuItem2(item.id, null, Strings.get(item.label))
			menuItem.emoji = item.emoji
			menuItems.add(menuItem)
		}
		val context = requireActivity()
		val menuAdapter = SurpriseMenuAdapter(context, menuItems)
		SurpriseDialog.showDialog(context, menuAdapter) { position: Int -> viewModel.onSurpriseSelected(children[position].id) }.show()
	}

	/**
	 * A true result from confirmDiscardChanges consumes the back press.
	 */
	override fun onBackPressed(): Boolean {
		if (viewModel.confirmDiscardChanges()) {
			return true
		}
		return super.onBackPressed()
	}

	private fun hideProgressOf() {
		ViewUtils.setVisible(progressView(), false)
	}

	/**
	 * The progress view cannot be cancelled by the user while it shows.
	 */
	private fun showPleaseWait() {
		val text = Strings.get("Please wait...")
		progressView().setText(text)
		progressView().setCancelable(false)
		ViewUtils.setVisible(progressView(), true)
	}

	/**
	 * rootView is stored before any recyclerView() call because those lookups go through it. When
	 * reporting is on, an orientation other than landscape or portrait, such as
	 * ORIENTATION_UNDEFINED, is recorded as a non-fatal exception.
	 */
	override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val layoutId = LayoutIds.landscapeCard
		Log2.i(TAG, "doCreateView: isPortrait=${this.isPortrait}")
		val orientation = this.resources.getConfiguration().orientation
		if (DebugFlags.isReportingUnexpectedState) {
			val isOk = orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT
			if (!isOk) {
				CrashReporting.recordException(IllegalStateException("Unexpected orientation value $orientation"))
			}
		}
		val rootView = inflater.inflate(layoutId, container, false) as ViewGroup
		this.rootView = rootView

		val activity = requireActivity() as AppCompatActivity
		val commentFragmentReply = CommentFragment()
		val reply = rootView.findViewById<ViewGroup>(ViewIds.replySection)
		// commitNow attaches the reply fragment so bind can use it right away.
		childFragmentManager.beginTransaction().add(commentFragmentReply, "ReplyFragment").commitNow()
		commentFragmentReply.bind(reply)

		myLandscapeCoverShareController = LandscapeShareController(activity)

		recyclerView().setLayoutManager(LinearLayoutManager(activity, RecyclerView.VERTICAL, false))
		recyclerView().addItemDecoration(ItemSpacingDecoration(activity))
		recyclerView().setOnTouchListener { view, event ->
			onRecyclerTouch(view, event)
		}

		// Header, comments, footer and placeholders share one list
		val config = ConcatAdapter.Config.Builder().setIsolateViewTypes(true).setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS).build()
		// Isolated view types keep the sub-adapters' type ids apart; shared stable ids require
		// every sub-adapter to report stable ids, which is why the header, footer and placeholder
		// adapters turn them on.
		val concatAdapter = ConcatAdapter(config)
		// The order of these four adds defines the indices read by headerAdapter, commentsAdapter,
		// footerAdapter and placeholderAdapter.
		concatAdapter.addAdapter(createHeaderAdapter())
		concatAdapter.addAdapter(CommentsAdapter())
		val footerAdapter = FooterAdapter()
		footerAdapter.setHasStableIds(true)
		// The footer's retry reloads comments through commentsViewModel.retry.
		footerAdapter.setRetryListener(object : ErrorViewHolder.RetryListener {
			override fun onRetry() {
				commentsViewModel.retry()
			}
		})

		concatAdapter.addAdapter(footerAdapter)
		val placeholderAdapter = PlaceholderAdapter()
		placeholderAdapter.setHasStableIds(true)
		concatAdapter.addAdapter(placeholderAdapter)

		recyclerView().adapter = concatAdapter

        // When opening at the comments, placeholder rows make the list tall enough to scroll the
        // header away: a 2000 high screen with 120 high rows gives 2000 / 120 + 1 = 17 rows.
        // commentsListObserver removes them once comments arrive.
        if (isScrollToComments) {
            val thumbnailHeight = resources.getDimensionPixelSize(ThumbDimenIds.commentItemHeight)
            val n = resources.displayMetrics.heightPixels / thumbnailHeight + 1
            placeholderAdapter.setItemCount(n)
        }
        return rootView
    }

	/**
	 * A null text falls back to the localized Error string.
	 */
	private fun showToast(text: String? = null) {
		Toast.makeText(this.activity, text ?: Strings.get("Error"), Toast.LENGTH_SHORT).show()
	}

	override fun onStart() {
		super.onStart()
		// Buttons are refreshed on every start, including a return from another activity.
		viewModel.refreshButtons()
	}

	override fun onResume() {
		super.onResume()
		// The ad flow follows the fragment's resume and pause; both are skipped when no ad is
		// running.
		rewardedVideoFlow?.viewModel?.resume()
	}

	override fun onPause() {
		super.onPause()
		rewardedVideoFlow?.viewModel?.pause()
	}

	/**
	 * When canUnlockForPeople is set a warning dialog is shown instead of the store; otherwise
	 * tablets and other devices open different store screens.
	 */
	private fun showUnlockScreen() {
		if (YoModel.licenseManager.canUnlockForPeople) {
			showUnlockWarning()
			return
		}
		Log2.i(TAG, "showUnlockScreen")
		if (AppBuildInfo.isTablet) {
			StoreNavigator.openUnlimitedStore(requireActivity())
		} else {
			StoreNavigator.openStore(requireActivity(), 1, -1)
		}
	}

	/**
	 * Each start is taken just before its bold run is appended, so each span covers exactly that
	 * run. The positive button reports the same RewardedVideoResult(1) as the skipped ad path, and
	 * Cancel only closes.
	 */
	private fun showUnlockWarning() {
		val builder = AppCompatAlertDialog.Builder(requireActivity())
		val ssb = SpannableStringBuilder()
		val span = StyleSpan(Typeface.BOLD)
		var start = ssb.length
		ssb.append("Внимание.")
		ssb.setSpan(span, start, ssb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
		ssb.append(" Сейчас невозможно оплатить подписку. ")
		ssb.append("Поэтому мы решили ВРЕМЕННО открыть доступ к пейзажам бесплатно.\n")
		val span2 = StyleSpan(Typeface.BOLD)
		start = ssb.length
		ssb.append("ВРЕМЕННО.")
		ssb.setSpan(span2, start, ssb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
		ssb.append(" Пока возможность оплаты не вернется.\n")
		builder.setMessage(SpannedString(ssb))
		builder.setTitle("ВРЕМЕННО")
		builder.setNegativeButton(Strings.get("Cancel"), null)
		builder.setPositiveButton("Разблокировать пейзаж") { _, _ -> viewModel.onRewardedVideoFinished(RewardedVideoResult(1)) }
		val dialog = builder.create()
		dialog.show()
	}

	/**
	 * Non-OK results return early without reaching super, and an OK result without data throws.
	 * Only request code 4 goes to the view model, after being read through ValdeRoLauncher.
	 */
	override fun onActivityResult(
		requestCode: Int,
		resultCode: Int,
		data: Intent?
	) {
		if (resultCode != Activity.RESULT_OK) {
			return
		}
		data ?: error("Required value was null.")
		val result = ValdeRoLauncher.result(data)
		if (requestCode == 4) {
			viewModel.onValdeRoResult(result)
		}
		super.onActivityResult(requestCode, resultCode, data)
	}

	/**
	 * The reply input's visibility toggles the comment edit section, and the comments fragment is
	 * attached to the shared list and its comments adapter.
	 */
	private fun setupReplyAndComments() {
		commentFragmentReply().setVisibilityListener { show -> ViewUtils.setVisibleOrInvisible(shareContainer(), show) }
		val fragment = commentsFragment()
		fragment.bindAdapter(recyclerView(), commentsAdapter())
	}

	/**
	 * Same condition as the comment edit section in onHeaderViewBound: the item must be ready and
	 * user auth available.
	 */
	private fun initComments() {
		val landscapeItem = viewModel.landscapeItem.value ?: return
		if (landscapeItem.isReady && YoModel.isUserAuthAvailable) {
			setupReplyAndComments()
		}
	}

	/**
	 * A real orientation change outside the dialog activity drops the header reference so nothing
	 * touches the old header; the header adapter is then told to rebind. The new orientation is
	 * kept for the next comparison.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		val orientationChanged = orientation != newConfig.orientation
		Log2.i(TAG, "onConfigurationChanged: isPortrait=${this.isPortrait}, orientationChanged=${orientationChanged}")
		val isDialog = requireActivity() is LandscapeCardDialogActivity
		if (orientationChanged && !isDialog) {
			this.headerView = null
		}
		this.orientation = newConfig.orientation
        headerAdapter().notifyDataSetChanged()
	}

	/**
	 * The result intent carries the fragment's own arguments, then data, whose keys win on a
	 * clash, plus the optional uri; the activity then finishes.
	 */
	private fun finishWithResult(code: Int, data: Bundle?, toUri: Uri?) {
		val landscapeDialog = this
		Log2.i(TAG, "finishWithCode: code=$code")
		val activity: Activity = landscapeDialog.requireActivity()
		val result = Intent()
		val args = landscapeDialog.requireArguments()
		result.putExtras(args)
		result.putExtras(data)
		if (toUri != null) {
			result.setData(toUri)
		}
		activity.setResult(code, result)
		activity.finish()
	}

	/**
	 * A missing args map or a failed Bundle conversion drops the launch silently. The result comes
	 * back through onActivityResult under launchInfo.requestCode.
	 */
	private fun launchPendingActivity(
		launchInfo: ExternalLaunch
	) {
		val args = launchInfo.args ?: return
		val argsMap = args.toMap() ?: return
		val bundle = BundleMapper.toBundleOrNull(argsMap) ?: return
		val intent = ValdeRoLauncher.create(requireContext(), Uri.parse(launchInfo.url), bundle)
		startActivityForResult(intent, launchInfo.requestCode)
	}

	/**
	 * List positions are comment index + 1 because the header takes position 0. With the holder on
	 * screen, offset = list height - item height - bottomOffset, so 1800, 300 and 200 give 1300
	 * and the item ends 200 above the list bottom. Without a holder, or with a non-positive
	 * offset, nothing scrolls. The cast throws if the node is not a CommentItem.
	 */
	private fun scrollItemToBottom(itemIndex: Int) {
		val item = commentsAdapter().getNode(itemIndex) as CommentItem
		Log2.i(TAG, "scrollItemToTheBottom: scroll to item ${item.item}")
		var offset = 0
		val holder = recyclerView().findViewHolderForAdapterPosition(itemIndex + 1)
		if (holder != null) {
			val totalHeight = 0
			val height: Int = recyclerView().height
			offset = height + totalHeight - holder.itemView.height - this.resources.getDimensionPixelSize(DimenIds.bottomOffset)
		}
		if (offset > 0) {
			val layoutManager = recyclerView().layoutManager as LinearLayoutManager
			// the header occupies the first position of the list
			val position = itemIndex + 1
			layoutManager.scrollToPositionWithOffset(position, offset)
		}
	}

	/**
	 * A comment already on screen is aligned and the action runs at once. Otherwise the list first
	 * jumps to the comment with offset 0, waits one layout so its holder exists, then aligns it
	 * and runs the action after the next layout.
	 */
	private fun scrollToCommentThen(itemIndex: Int, action: () -> Unit) {
		val item = commentsAdapter().getNode(itemIndex) as CommentItem
		val holder = recyclerView().findViewHolderForAdapterPosition(itemIndex + 1)
		if (holder == null) {
			ViewUtils.postLayout(recyclerView()) {
				val layoutManager = recyclerView().layoutManager as LinearLayoutManager
				val position = itemIndex + 1
				val offset = 0
				layoutManager.scrollToPositionWithOffset(position, offset)
				ViewUtils.postLayout(recyclerView()) {
					scrollItemToBottom(itemIndex)
					action()
				}
			}
			return
		}
		scrollItemToBottom(itemIndex)
		action()
	}

	/**
	 * Content URL and local landscapes are shared as a file task right away. For others the cover
	 * state decides: still loading waits, never requested starts a cover load, loaded without a
	 * manifest requests it, and loaded with a manifest shares at once. While waiting,
	 * onCoverLoading, onCoverLoadingFinished or onManifestLoaded carry the share on.
	 */
	private fun onShareClick() {
		Log2.i(TAG, "onShareClick")
		// A tap while a share is already pending is ignored.
		if (isSharePending) {
			return
		}

		val item = viewModel.landscapeItem.value ?: error("Required value was null.")
		if (LandscapeInfo.isContentUrl(item.landscapeId) || LandscapeInfo.isLocal(item.landscapeId)) {
			ViewUtils.setVisible(progressView(), true)
			val task = ShareController.createFileTask(requireLandscapeInfo())
			task.onFinishSignal.listen {
				ViewUtils.setVisible(progressView(), false)
				val shareIntent = task.shareIntent ?: return@listen
				// Request code 11 is also used by startShare.
				startActivityForResult(shareIntent, 11)
			}
			task.start()
			return
		}
		val isLoading = coverViewModel.loading.value
		val isLoaded = coverViewModel.urlReady.value
		Log2.i(TAG, "onShareClick: isLoading=$isLoading isLoaded=$isLoaded")
		if (coverViewModel.loading.value) {
			// cover image is loading now and manifest will be requested when the loading is finished
			isSharePending = true
		} else if (!coverViewModel.urlReady.value) {
			// cover image was not requested, let's try to do it here
			isSharePending = true
			coverViewModel.onItemUpdated(item)
		} else {
			val info = item.info ?: error("Required value was null.")
			val requestManifest = !info.hasManifest
			if (requestManifest) {
				isSharePending = true
				requestManifest()
			}
		}
		if (isSharePending) {
			// the share continues once the cover or the manifest is loaded
			ViewUtils.setVisible(progressView(), true)
			return
		}
		startShare()
	}

	/**
	 * Clears the pending flag and replaces the controller's listeners on every call, so only the
	 * latest share reports errors, progress and the share intent.
	 */
	private fun startShare() {
		Log2.i(TAG, "startShare")
		isSharePending = false
		myLandscapeCoverShareController.errorListener = { error -> showToast(error) }
		myLandscapeCoverShareController.loadingListener = { isLoading ->
			ViewUtils.setVisible(
				(this.progressView()), isLoading
			)
		}
		myLandscapeCoverShareController.shareListener = { shareIntent ->
			startActivityForResult(
				shareIntent, 11
			)
		}
		val landscapeItem = viewModel.landscapeItem.value ?: return
		myLandscapeCoverShareController.shareCover(landscapeItem)
	}

	/**
	 * onManifestLoaded picks the share up again once loadLandscapeInfo reports back.
	 */
	private fun requestManifest() {
		isSharePending = true
		viewModel.loadLandscapeInfo()
	}

	private fun requireLandscapeInfo(): LandscapeInfo {
		val landscapeItem = viewModel.landscapeItem.value
		return landscapeItem?.info ?: error("Required value was null.")
	}

	/**
	 * Each inflation of the header view calls onHeaderViewBound; stable ids are on because the
	 * ConcatAdapter shares stable ids.
	 */
	private fun createHeaderAdapter(): SingleCoverAdapter {
		val callback: CoverViewHolder.ViewBoundCallback =
			object : CoverViewHolder.ViewBoundCallback {
				override fun onInflated(cardView: View) {
					onHeaderViewBound(cardView = cardView)
				}
			}
		return SingleCoverAdapter(callback).apply { setHasStableIds(true) }
	}

	/**
	 * Only while a share is pending does the progress view follow cover loading.
	 */
	private fun onCoverLoading(loading: Boolean) {
		Log2.i(TAG, "onCoverLoading: loading=$loading isSharePending=$isSharePending")
		if (isSharePending) {
			ViewUtils.setVisible(progressView(), loading)
			return
		}
		isSharePending = false
	}

	/**
	 * With a share pending, a loaded cover without a manifest requests it and returns with the
	 * flag still set, a loaded cover with a manifest starts the share, and a failed load shows the
	 * default error toast. The flag is cleared on every other path.
	 */
	private fun onCoverLoadingFinished(loaded: Boolean) {
		Log2.i(TAG, "onCoverLoadingFinished: loaded=$loaded isSharePending=$isSharePending")
		val landscapeItem = viewModel.landscapeItem.value ?: return
		if (isSharePending) {
			if (loaded) {
				val info = landscapeItem.info ?: error("Required value was null.")
				if (!info.hasManifest) {
					requestManifest()
					return
				}
				startShare()
			} else {
				showToast()
			}
		}
		isSharePending = false
	}

	/**
	 * A pending share takes priority: the flag is cleared, the share starts or an error toast
	 * shows, and the menu and cover are not refreshed on that call. Otherwise the menu is rebuilt
	 * and the cover view model gets the new info.
	 */
	private fun onManifestLoaded(loaded: Boolean) {
		if (isSharePending) {
			Log2.i(TAG, "onManifestLoaded: resuming a pending share ...")
			isSharePending = false
			if (loaded) {
				startShare()
			} else {
				showToast()
			}
			return
		}
		val landscapeItem = viewModel.landscapeItem.value ?: return
		invalidateMenu()
		val info = landscapeItem.info ?: return
		coverViewModel.onLandscapeInfoChanged(info)
	}

	/**
	 * The section shows while either the loading indicator or the hint icon is visible.
	 */
	private fun updateCoverStatusSection() {
		val section = getContainerView() ?: return
		val isVisible = coverContainer()?.visibility == View.VISIBLE || landscapeHintView()?.visibility == View.VISIBLE
		section.visibility = if (isVisible) View.VISIBLE else View.GONE
	}

	/**
	 * headerView is set before anything else because every header lookup reads it; without a
	 * landscape item the method stops there. Login and logout start hidden and signedInObserver
	 * then shows the right one. The hasObserver check keeps a rebind from adding signedInObserver
	 * twice, and the direct call applies the current value at once.
	 */
	private fun onHeaderViewBound(cardView: View) {
		Log2.i(TAG, "onHeaderViewBound: isHidden=${this.isHidden}, isVisible=${this.isVisible}")
		headerView = cardView
		val landscapeItem = viewModel.landscapeItem.value ?: return
		ViewUtils.setVisibleOrInvisible((shareContainer()), landscapeItem.isReady && YoModel.isUserAuthAvailable)
		setupToolbar()
		setupCover(cardView)
		setActivityTitle(viewModel.title)
		bindSettingsSwitches(viewModel.landscapeItem.value)
		invalidateMenu()
		getLogoutButton().text = Strings.get("Logout")
		getLogoutButton().setOnClickListener { onLogoutClick() }
		getLoginButton().text = Strings.get("Login")
		getLoginButton().setOnClickListener { onLoginClick() }
		ViewUtils.setVisibleOrInvisible((getLoginButton()), false)
		ViewUtils.setVisible(getLogoutButton(), false)
		if (isScrollToComments) {
			ViewUtils.postLayout(shareContainer()) {
				val layoutManager = recyclerView().layoutManager as LinearLayoutManager
				val position = 0
				// Scrolls the header up by the section's top, so a top of 900 gives offset -900
				// and the comment edit section lands at the top of the list.
				val offset = -shareContainer().top
				layoutManager.scrollToPositionWithOffset(position, offset)
			}
		}

		// Asks for a name with the given initial value; OK passes it to updateName and Cancel
		// cancels the sign-in.
		commentsViewModel.onRefresh = { initialValue ->
			val activity = requireActivity()
			val nameDialog = TextInputDialog(activity)
			nameDialog.onOk = { name -> commentsViewModel.updateName(name) }
			nameDialog.onCancel = { commentsViewModel.cancelSignIn() }
			nameDialog.create(Strings.get("Enter your name"), Strings.get("Name"), initialValue, 16).show()
		}
		if (!commentsViewModel.signedIn.hasObserver(signedInObserver)) {
			commentsViewModel.signedIn.observe(signedInObserver)
		}
		signedInObserver(commentsViewModel.signedIn.value)
		// The clicked comment is scrolled into place before the reply input opens titled with its
		// author's name.
		commentsViewModel.onItemClicked = { position, comment ->
			val replyTitle = Strings.format("Reply to {0}", comment.author.name)
			scrollToCommentThen(position) { commentFragmentReply().showInput(comment, replyTitle) }
		}
		commentsViewModel.isSigningIn.observe(progressObserver)
		commentsViewModel.comments.observe(commentsListObserver)
		// Logout is disabled while a sign-in request runs.
		signInViewModel.loadingListener = { isSigningIn ->
			getLogoutButton().isEnabled = !isSigningIn
		}
		bindingProperty = cardView.findViewById<PropertyView>(ViewIds.bindingProperty)
		if (viewModel.isGeoBinding()) {
			bindPropertyView()
		}
		setupServerInfo(cardView)
		// The comment edit views are set up under the same ready and auth condition as
		// initComments.
		if (landscapeItem.isReady && YoModel.isUserAuthAvailable) {
			commentEditFragment().setupViews(shareContainer())
		}
		initComments()
		viewModel.invalidateButtons()
	}

	private fun commentsAdapterStatus(status: LoadStatus) {
		footerAdapter().setState(status)
	}

	/**
	 * Yes removes through onRemoveClicked; No only closes.
	 */
	private fun showConfirmDialog(request: ConfirmDialog) {
		val builder = AlertDialog.Builder(activity)
		builder.setMessage(request.message)
		builder.setPositiveButton(Strings.get("Yes")) { _, _ ->
			viewModel.onRemoveClicked()
		}
		builder.setNegativeButton(Strings.get("No")) { _, _ -> }
		builder.create().show()
	}

	/**
	 * Null options throw; the chosen index maps back to that option's id.
	 */
	private fun showOptionsDialog(request: DialogRequest) {
		val options = request.options ?: error("Required value was null.")
		val context = requireActivity()
		DialogFactory.createChoiceDialog(context, options) { i -> viewModel.onValdeRoAction(options[i].id) }.show()
	}

	/**
	 * An unknown or null id sets the summary to null.
	 */
	private fun forwardSummary(value: String?) {
		val item = viewModel.geoBindingViewModel.items.firstOrNull { it.id == value }
		bindingProperty.setSummary(item?.title)
	}

	/**
	 * Null throws, and nothing happens when dialog presence already matches the request. Hiding
	 * dismisses the dialog, which runs onBindingDialogDismissed; that sets show to false,
	 * re-enters here with no dialog and false, and returns at the first check.
	 */
	private fun updateBindingDialog(show: Boolean?) {
		val isShown = show ?: error("Required value was null.")
		val currentDialog = dialog
		if ((currentDialog != null) == isShown) {
			return
		}
		if (isShown) {
			val model = viewModel.geoBindingViewModel
			val context = requireActivity()
			val bindingDialog = GeoBindingDialog(model, context)
			bindingDialog.dismissOnSelect = true
			val dialog = bindingDialog.createDialog()
			dialog.setOnDismissListener { onBindingDialogDismissed(it) }
			dialog.show()
			this.dialog = dialog
		} else {
			currentDialog?.dismiss()
		}
	}

	/**
	 * The field is cleared before show is set false so the re-entrant updateBindingDialog finds no
	 * dialog; this also brings the view model back in line when the user closes the dialog.
	 */
	private fun onBindingDialogDismissed(dialog: DialogInterface) {
		this.dialog = null
		viewModel.geoBindingViewModel.show.value = false
	}

	private fun onLogoutClick() {
		signInViewModel.signOut()
	}

	private fun onLoginClick() {
		signInViewModel.startSignIn()
	}

	/**
	 * position is the PropertyItem index, not the switch's place in the section.
	 */
	private fun onSwitchToggled(
		position: Int,
		buttonView: CompoundButton?,
		isChecked: Boolean
	) {
		viewModel.onLandscapePropertyChanged(position, isChecked)
	}

	/**
	 * A null value throws; exactly one of logout and login is shown.
	 */
	private val signedInObserver: (Boolean?) -> Unit = { value ->
		value ?: error("Required value was null.")
		ViewUtils.setVisible(getLogoutButton(), value)
		ViewUtils.setVisible(getLoginButton(), !value)
	}

	/**
	 * On any emission the placeholder rows added in createView are removed. In debug builds login
	 * is also shown when not signed in; the cast throws if signedIn holds null.
	 */
	private val commentsListObserver: (List<*>?) -> Unit = {
		if (DebugFlags.isDebug) {
			if (!(commentsViewModel.signedIn.value as Boolean)) {
				ViewUtils.setVisibleOrInvisible(getLoginButton(), true)
			}
		}
		placeholderAdapter().setItemCount(0)
	}

	/**
	 * A null item throws. With a bound header, portrait hands the item to the cover view model and
	 * landscape rebuilds the thumbnail; the switches are rebound either way and return early
	 * without a header.
	 */
	private val landscapeItemObserver: (LandscapeItem?) -> Unit = { item ->
		if (item == null) error("Required value was null.")
		if (headerView != null) {
			if (isPortrait) {
				coverViewModel.onItemUpdated(item)
			} else {
				setupCoverFallback()
			}
		}
		bindSettingsSwitches(item)
	}

	private val bindingShowObserver: (Boolean?) -> Unit = { show -> updateBindingDialog(show) }

	private val bindingSelectedIdObserver: (String?) -> Unit = { id -> forwardSummary(id) }

	private val progressObserver: (Boolean?) -> Unit = { value ->
		value ?: error("Required value was null.")
		if (value) showPleaseWait() else hideProgressOf()
	}

	/**
	 * Kept in fields so setupCover can remove the same instance it added.
	 */
	private val coverLoadingListener = EventListeners.create { loading: Boolean -> onCoverLoading(loading) }

	private val coverLoadedListener = EventListeners.create { loaded: Boolean -> onCoverLoadingFinished(loaded) }

	/**
	 * Both cover signals are cleared of all listeners. commentsViewModel is checked first because
	 * it is only assigned in onCreate.
	 */
	override fun onReadyDestroy() {
		coverViewModel.loading.removeAll()
		coverViewModel.urlReady.removeAll()
		if (this::commentsViewModel.isInitialized) {
			commentsViewModel.signedIn.removeObserver(signedInObserver)
		}
		super.onReadyDestroy()
	}

	private fun serverInfoFragment(): ServerInfoFragment {
		return childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment
	}
}
