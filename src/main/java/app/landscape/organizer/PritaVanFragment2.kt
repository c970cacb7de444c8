/*
 * Shows the landscape categories as a leanback browse screen, with one row of cards per category,
 * driven by PritaVanViewModel. onCreate builds the thumbnail loader, gets the view model and
 * assigns its callbacks. Those callbacks rebuild the rows, toggle progress and the unlock dialog,
 * select rows and launch the card activity. All cards report through one shared ItemCallbacks, and
 * the card activity's result returns to the view model through onActivityResult.
 */
package app.landscape.organizer

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.ViewModelProvider
import app.android.BundleMapper
import app.android.DimenUtils
import app.android.toMap
import app.dialog.UnlockDialogBuilder
import app.intent.IntentMapper
import app.pritavan.CategoryViewItem
import app.pritavan.ItemScrollState
import app.pritavan.LandscapeCategoryState
import app.pritavan.LandscapeItem
import app.pritavan.PritaVanViewModel
import app.pritavan.UnlockDialogState
import app.startup.Host
import app.thumbnail.ViewThumbnailLoader
import cards.ViewHolderModel
import app.pritavan.UnlockDialogState as GrandpaController
import di.IntentHolder
import requests.NavigationRequest as OpenActivityRequest
import app.util2.ArgsBundle
import rs.lib.mp.pixi.Point2
import i18n.Strings
import v4.Logger
import yo.app.R
import yo.host.ui.landscape.LandscapeViewModelFactory
import yo.host.ui.landscape.card.LandscapeCardActivity

class PritaVanFragment2 : BrowseSupportFragment() {
    /**
     * This is the row presenter for the top-level adapter, and every adapter from createAdapter
     * shares this one instance.
     */
    private val presenterSelector = ListRowPresenter()
    private lateinit var thumbnailLoader: ViewThumbnailLoader
    private lateinit var viewModel: PritaVanViewModel
    /**
     * Holds the unlock dialog on screen so that a hidden state can dismiss it; it is null when no
     * dialog is shown.
     */
    private var dialog: AlertDialog? = null
    /**
     * Created on first use and then shared by every LandscapeCardPresenter. Its methods read
     * viewModel and thumbnailLoader, so it must not be called before onCreate sets them.
     */
    private val holderModelLazy = lazy { ItemCallbacks(this) }
    private val holderModel get() = holderModelLazy.value

    class ItemCallbacks(private val fragment: PritaVanFragment2): ViewHolderModel {
        override fun onItemClicked(position: Int, item: LandscapeItem) {
            fragment.viewModel.onItemClick(position, item)
        }

        override fun loadThumbnail(pos: Int, item: LandscapeItem, thumbnail: ImageView) {
            fragment.thumbnailLoader.loadIntoView(pos, item, thumbnail)
        }

        override fun onItemFocused(item: LandscapeItem) {
            fragment.viewModel.onItemShown(item)
        }

        override fun onItemLongPressed(position: Int, item: LandscapeItem): Boolean {
            return false
        }
    }


    /**
     * Category item presenter selector
     */
    class CategoryPresenterSelector : PresenterSelector() {
        /**
         * Returns a new CategoryPresenter for every row.
         */
        override fun getPresenter(o: Any): Presenter {
            return CategoryPresenter()
        }
    }

    // Maps the activity result codes OK (-1) and CANCELED (0) to the view model's codes
    private fun mapRequestCode(resultCode: Int): Int {
        // Other codes pass through unchanged; for example, 1 stays 1.
        return when (resultCode) {
            -1 -> 10
            0 -> 11
            else -> resultCode
        }
    }

    private fun createAdapter(): ArrayObjectAdapter {
        return ArrayObjectAdapter(presenterSelector)
    }

    private fun launchCard(request: OpenActivityRequest) {
        // 16 is the request code of the landscape card
        if (request.requestCode == 16) {
            val intent = Intent(context, LandscapeCardActivity::class.java)
            request.args?.map?.let {
                val bundle = BundleMapper.toBundleOrNull(it) ?: return
                intent.putExtras(bundle)
                startActivityForResult(intent, request.requestCode)
            }
        }
    }

    private fun scrollToLandscape(state: LandscapeCategoryState) {
        // Silent changes are ignored. A row index equals the category's index in
        // categoryListState, because populateItems adds one row per category in that order. Only
        // that row is refreshed, and nothing happens when the category is absent.
        if (state.silent) return
        val categories = viewModel.categoryListState.value ?: return
        val verticalPosition = categories.indexOfFirst { it.id == state.categoryId }
        if (verticalPosition < 0) return
        val adapter = this.adapter
        (adapter as ArrayObjectAdapter).notifyArrayItemRangeChanged(verticalPosition, 1)
    }

    private fun onScrollStateChange(change: ItemScrollState) {
        val categories = viewModel.categoryListState.value ?: return
        // The horizontal position is only logged, and a row is selected only when selectRow is
        // set.
        val verticalPosition = categories.indexOfFirst { it.id == change.categoryId }
        Logger.log("PritaVanBrowseFragment", "onScrollStateChange: vertical=$verticalPosition horizontal=${change.horizontalPosition}")
        if (change.selectRow) {
            setSelectedPosition(verticalPosition)
        }
    }

    private fun onUnlockDialogState(state: GrandpaController?) {
        // A visible state builds and shows a new dialog, while any other state dismisses the
        // current dialog and drops the reference.
        if (state == null) return
        if (state.visible) {
            showUnlockDialog(state)
        } else {
            dialog?.dismiss()
            dialog = null
        }
    }

    private fun populateItems(categories: List<CategoryViewItem>) {
        Logger.log("PritaVanBrowseFragment", "populateItems: categories=${categories.size}")
        // Each call replaces the whole adapter, so the rows mirror the latest category list
        // instead of being patched.
        adapter = createAdapter()

        val adapter = (this.adapter ?: error("Required value was null.")) as ArrayObjectAdapter
        for (category in categories) {
            val presenter = LandscapeCardPresenter(holderModel)
            val listRowAdapter = ArrayObjectAdapter(presenter)

            val length = category.items.size
            // The index i becomes the card's position, which the card later reports on a click or
            // a thumbnail load.
            for (i in 0 until length) {
                val landscapeItem = category.items[i]
                listRowAdapter.add(PositionedLandscape(i, category, landscapeItem))
            }

            val header = HeaderItem(Strings.localize(category.title))
            adapter.add(ListRow(header, listRowAdapter))
        }
    }

    private fun refreshItems() {
        val categories = viewModel.categoryListState.value ?: return
        populateItems(categories)
    }

    override fun onCreate(args: Bundle?) {
        super.onCreate(args)

        Logger.log("PritaVanBrowseFragment", "onCreate")
        // When startup is not ready, onCreate stops here and leaves viewModel and thumbnailLoader
        // unset.
        if (!Host.startupGate.isReady()) {
            return
        }
        val activity = requireActivity()

        setTitle(Strings.localize("Landscapes"))

        setHeaderPresenterSelector(CategoryPresenterSelector())

        val thumbSize = DimenUtils.dpToPx(activity, 200)
        thumbnailLoader = ViewThumbnailLoader(activity).apply {
            placeholderColor = R.drawable.tv_landscape_thumb_placeholder
            transformEnabled = false
            thumbnailSize = thumbSize.toFloat().let { Point2(x = it, y = it) }
            queue.add {
                viewModel.onThumbnailLoadingFinished()
            }
        }

        // The view model is scoped to the activity, so the same instance is shared with anything
        // else there that uses this factory and class.
        viewModel = ViewModelProvider(activity, LandscapeViewModelFactory.getInstance()).get(PritaVanViewModel::class.java)

        // Callbacks are assigned before onViewCreated, so whatever the view model reports from
        // then on reaches this fragment.
        viewModel.onCategoryStateChanged = { scrollToLandscape(it) }
        viewModel.onCategoriesLoaded = {
            Logger.log("PritaVanBrowseFragment", "onCategoriesLoaded")
            refreshItems()
        }
        viewModel.onProgressStateChanged = { if (it.visible) progressBarManager.show() else progressBarManager.hide() }
        viewModel.onShowUnlockDialog = { onUnlockDialogState(it) }
        viewModel.onOpenActivity = { launchCard(it) }
        viewModel.onScrollToItem = { onScrollStateChange(it) }

        val argsBundle = ArgsBundle(requireArguments().toMap())
        // The params come from the fragment arguments. The saved state is used when present,
        // otherwise an empty bundle.
        val state = if (args != null) ArgsBundle(args.toMap()) else ArgsBundle()
        val params = PritaVanViewModel.createParams(argsBundle)
        viewModel.onViewCreated(params, state)
    }

    private fun showUnlockDialog(state: GrandpaController) {
        val activity = requireActivity()
        val builder = UnlockDialogBuilder(activity)
        // Once a purchase event fires, the stored reference is cleared and a later hidden state
        // has nothing to dismiss.
        builder.purchaseEvent.add {
            dialog = null
        }
        val landscapeId = (state as UnlockDialogState).landscapeId
        val dialog = builder.buildDialog(landscapeId)
        dialog.show()
        this.dialog = dialog
    }

    override fun onStart() {
        super.onStart()
        Logger.log("PritaVanBrowseFragment", "onStart")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result code is mapped before it is wrapped; for example, OK (-1) reaches the view
        // model as 10. IntentMapper then copies the intent's data into the holder.
        val result = IntentHolder(requestCode, mapRequestCode(resultCode))
        with(IntentMapper) { result.applyIntent(data) }
        viewModel.onActivityResult(result)
    }
}
