/*
 * Shows the landscapes of one category as a grid of thumbnails and hands every user action to a
 * view model, which answers through event channels. createView builds the views, gets the view
 * model and subscribes to its loading, item list, item change, action-mode, navigation and
 * confirm-dialog events. onViewCreated then starts the view model with the fragment arguments, and
 * onDestroyView disposes it. Activity results and back presses go back to the view model.
 * Thumbnails load asynchronously, and each finished thumbnail redraws only its own grid cell.
 */
package app.landscape.category

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.BaseCardFragment
import app.actions.ThumbnailSizes
import app.android.BundleExtensions
import app.android.BundleMapper
import app.util2.ArgsBundle
import app.base2.AppServices
import app.image.Checks
import app.flags.AppBuildInfo
import i18n.Strings
import app.imagesource.ShareIntents
import app.landscape.items.ItemListener
import app.landscape.items.ItemViewHolder
import landscape.organizer.CategoryItemsViewModel as LandscapeCategoryViewModel
import app.pritavan.ActionModeState
import app.pritavan.LandscapeActionItem
import app.pritavan.LandscapeItem
import app.core.Log2
import app.result.ResultCodes
import app.thumbnail.LandscapeThumbnailLoader
import app.thumbnail.ViewThumbnailLoader
import app.thumbnail2.LayoutIds
import app.thumbnail2.ViewIds
import uistate.DialogRequest as ConfirmDialogState
import di.IntentHolder
import requests.NavigationRequest
import views.ViewUtils
import landscape.loader.loadItem
import menu.ActionModeStateUiController
import menu.BackClickListener
import menu.MenuActionListener
import rs.lib.mp.event.EventListeners
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Point2
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.app.R

class LandscapeCategoryItemsFragment : BaseCardFragment() {
    init {
        setLogTag("PritaVan::LandscapeCategoryItemsFragment")
    }

    /**
     * Assigned in createView, so onViewCreated, onActivityResult and onDestroyView depend on
     * createView having run first.
     */
    private lateinit var viewModel: LandscapeCategoryViewModel
    private var toolbar: Toolbar? = null
    private lateinit var progress: ProgressBar
    private lateinit var list: RecyclerView
    /**
     * Created in onCreate because createView sets its callback later and would fail on an
     * uninitialised lateinit.
     */
    private lateinit var myActionModelStatUiController: ActionModeStateUiController
    private lateinit var thumbnailLoader: ViewThumbnailLoader
    /**
     * Deferred because requireContext throws before the fragment is attached. The size is first
     * read in createView or when the first view holder is created, and the value is then kept.
     */
    private val thumbnailSizeLazy = lazy<Int> {
        ThumbnailSizes.getThumbnailSize(requireContext())
    }
    private val thumbnailSize: Int
        get() = thumbnailSizeLazy.value

    override fun onActivityResult(requestCode: Int, rc: Int, data: Intent?) {
        // Wraps the platform result so that the view model gets the same request code navigate
        // used, plus the result code after ResultCodes.map.
        val resultPacket = IntentHolder(requestCode, ResultCodes.map(rc))
        val extras = data?.extras
        // When there is no data or no extras, the view model gets an empty ArgsBundle rather than
        // null.
        val resultArgs = if (extras != null) ArgsBundle(BundleExtensions.toMap(extras)) else ArgsBundle()
        resultPacket.args = resultArgs
        viewModel.onActivityResult(resultPacket)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val appCompat = requireActivity() as AppCompatActivity
        myActionModelStatUiController = ActionModeStateUiController(appCompat)
    }

    override fun onDestroyView() {
        viewModel.dispose()

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments are required, so requireArguments throws if the fragment was created
        // without them.
        val args = ArgsBundle(BundleExtensions.toMap(requireArguments()))
        viewModel.start(args)
    }

    override fun onBackPressed(): Boolean {
        // The view model decides whether the back press is consumed, for example while an action
        // mode is open.
        return viewModel.handleBack()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.landscape_category_items_fragment, container, false)

        // Throws when the fragment is not attached to an AppCompatActivity host.
        val appCompat = getActivity() as AppCompatActivity?
            ?: throw IllegalStateException("Required value was null.")
        toolbar = rootView.findViewById<Toolbar?>(R.id.toolbar)
        toolbar?.setNavigationOnClickListener(BackClickListener(appCompat))
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_v)
        toolbar?.getMenu()?.clear()
        toolbar?.setTitle(Strings.get("Landscapes"))
        progress = rootView.findViewById(R.id.progress)
        list = rootView.findViewById(R.id.list)
        // With a zero change duration, the frequent notifyItemChanged calls from thumbnails and
        // item updates replace a cell without the default cross-fade.
        list.getItemAnimator()?.changeDuration = 0L
        list.setVisibility(View.VISIBLE)
        // An empty ItemAdapter is installed up front so that updateItems can always cast the
        // adapter to ItemAdapter and swap its list.
        list.setAdapter(ItemAdapter(emptyList<LandscapeItem>()))
        // The column count comes from the same helper family as the thumbnail size, so the cells
        // and the columns match.
        val columns = ThumbnailSizes.getColumnCount(appCompat)
        list.setLayoutManager(GridLayoutManager(getActivity(), columns, RecyclerView.VERTICAL, false))
        viewModel = ViewModelProvider(this).get(LandscapeCategoryViewModel::class.java)
        viewModel.loading.addListener(object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                // The loading channel is untyped, so a value that is not a Boolean would throw a
                // ClassCastException here.
                onProgressVisibilityChanged(value as Boolean)
            }

            fun onProgressVisibilityChanged(newVisibility: Boolean) {
                ViewUtils.setVisible(progress, newVisibility)
            }
        })
        viewModel.items.addListener(object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                onItemsLoaded(value as List<LandscapeItem>?)
            }

            fun onItemsLoaded(list: List<LandscapeItem>?) {
                // A null list is treated as a programming error and throws IllegalStateException
                // rather than clearing the grid.
                checkNotNull(list)
                updateItems(list)
            }
        })
        viewModel.itemUpdateEvents.addListener(EventListeners.of { it: LandscapeActionItem -> onItemStateChange(it) })
        viewModel.categoryUpdateEvents.addListener(EventListeners.of { state: ActionModeState ->
            myActionModelStatUiController.onActionModeStateChanged(state)
        })
        viewModel.itemSelectedEvents.addListener(EventListeners.of { it: NavigationRequest -> navigate(it) })
        viewModel.landscapeUpdates.add { state: ConfirmDialogState? -> showConfirmDialog(state) }
        // Menu actions in action mode are passed on by id to onMove. Closing the menu calls
        // onResume so the view model can leave its selection state.
        myActionModelStatUiController.callback = object : MenuActionListener {
            override fun onAction(actionId: Int) {
                viewModel.onMove(actionId)
            }

            override fun onMenuClosed() {
                viewModel.onResume()
            }
        }
        thumbnailLoader = ViewThumbnailLoader(requireActivity())
        thumbnailLoader.thumbnailSize = Point2(thumbnailSize.toFloat(), thumbnailSize.toFloat())
        // The event index is taken to be the adapter position, so only that cell is rebound once
        // its bitmap is ready.
        thumbnailLoader.changeSignal.addListener(EventListeners.of { e: LandscapeThumbnailLoader.ThumbnailReadyEvent ->
            list.adapter?.notifyItemChanged(e.index)
        })

        return rootView
    }

    override fun onReadyDestroy() {
        myActionModelStatUiController.clearCallback()
        // Runs after clearCallback so the action-mode controller no longer calls into this
        // fragment while the loader shuts down.
        thumbnailLoader.dispose(false)

        super.onReadyDestroy()
    }

    // Request code 1 opens the landscape card, request code 2 starts the intent built for the landscape
    private fun navigate(request: NavigationRequest) {
        // The request code is also passed as the startActivityForResult code, so the matching
        // result returns through onActivityResult with the same number.
        when (request.code) {
            1 -> {
                val fragmentActivity = getActivity()
                // A build flag chooses between a dialog-style card and a full-screen card
                // activity. Both get the same extras.
                val intent = if (AppBuildInfo.isDialogCard) {
                    Intent(fragmentActivity, LandscapeCardDialogActivity::class.java)
                } else {
                    Intent(fragmentActivity, LandscapeCardActivity::class.java)
                }
                // Missing args throw, and BundleMapper throws on values it cannot put in a Bundle.
                intent.putExtras(BundleMapper.toBundleOrThrow(checkNotNull(request.args).toMap()))
                startActivityForResult(intent, request.code)
            }
            2 -> {
                val args = checkNotNull(request.args)
                val landscapeId = args.getString("landscapeId", "")
                // A missing landscapeId falls back to a default, and an id with no entry in
                // LandscapeInfoCollection throws here before any intent is built.
                val landscapeInfo = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
                val context = requireContext()
                val intent = ShareIntents.createShareIntent(
                    ShareIntents.createLandscapeBundle(context, landscapeInfo,
                        AppServices.fileProviderAuthority
                    )
                )
                startActivityForResult(intent, request.code)
            }
            else -> {
                // Unknown codes start nothing and are only reported.
                val exception = Exception("Unknown request code")
                Checks.report(exception)
            }
        }
    }

    private fun showConfirmDialog(state: ConfirmDialogState?) {
        // A null or hidden state is ignored. Every visible state builds and shows a new dialog, so
        // the view model must not send a visible state twice for one question.
        if (state == null || !state.visible) {
            return
        }
        val builder = AlertDialog.Builder(getActivity())
        builder.setMessage(state.message)
        // Only the positive answer reaches the view model. "No" and cancelling just dismiss the
        // dialog.
        builder.setPositiveButton(Strings.get("Yes")) { _, _ ->
            viewModel.onPause()
        }
        builder.setNegativeButton(Strings.get("No")) { _, _ -> }
        val dialog = builder.create()
        dialog.setOnCancelListener {}
        dialog.show()
    }

    private fun onItemStateChange(state: LandscapeActionItem?) {
        checkNotNull(state)
        Log2.debug("PritaVan::LandscapeCategoryItemsFragment",
            "onItemStateChange: ${state.index}, updated=${state.updated}, removed=${state.removed}")
        // When both updated and removed are set, updated wins. When neither is set, nothing
        // happens.
        if (state.updated) {
            list.adapter?.notifyItemChanged(state.index)
        } else if (state.removed) {
            // loadItem runs on the removed item before the adapter is told the position is gone.
            // The adapter's own list is not changed here.
            loadItem(state.item as LandscapeItem)
            list.getAdapter()?.notifyItemRemoved(state.index)
        }
    }

    private fun updateItems(list: List<LandscapeItem>) {
        // The title is read from the view model on each list delivery, so it follows the category
        // that was loaded.
        setActivityTitle(viewModel.title)
        val adapter = this.list.getAdapter() as ItemAdapter
        adapter.items = list
        // A full refresh is used because the new list may differ in any position, and the layout
        // animation then replays over the new grid.
        adapter.notifyDataSetChanged()
        this.list.scheduleLayoutAnimation()
    }

    private inner class ItemAdapter(var items: List<LandscapeItem>) :
        RecyclerView.Adapter<ItemViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        fun bindItem(holder: ItemViewHolder, index: Int) {
            // The view model's current action state is read on every bind, so notifyItemChanged
            // redraws a cell with the current selection mode.
            holder.bind(index, viewModel.actionState(), items[index])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // This string is the value of Context.LAYOUT_INFLATER_SERVICE.
            val inflater = parent.context.getSystemService("layout_inflater") as LayoutInflater
            val view = inflater.inflate(LayoutIds.landscapeItem, parent, false)
            // Every thumbnail view is sized to the same square, thumbnailSize pixels on each side,
            // so the thumbnail loader and the cells match.
            val layoutParams = view.findViewById<View>(ViewIds.thumbnail).layoutParams
            layoutParams.width = thumbnailSize
            layoutParams.height = thumbnailSize
            val listener = this.listener
            return ItemViewHolder(view, listener)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            bindItem(holder, position)
        }

        /**
         * A single listener is created on first use and shared by all view holders. It sends
         * clicks, long clicks and item actions to the view model and thumbnail requests to the
         * loader.
         */
        private val listenerLazy = lazy {
            object : ItemListener {
                override fun onItemClicked(index: Int, item: LandscapeItem) {
                    viewModel.onItemClick(index, item)
                }

                override fun loadThumbnail(index: Int, item: LandscapeItem, view: ImageView) {
                    thumbnailLoader.loadIntoView(index, item, view)
                }

                override fun onItemAction(item: LandscapeItem) {
                    viewModel.onItemSelect(item)
                }

                override fun onItemLongClick(index: Int, item: LandscapeItem): Boolean {
                    return viewModel.onItemLongClick(index, item)
                }
            }
        }
        private val listener: ItemListener by listenerLazy

    }
}
