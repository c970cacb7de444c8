/*
 * Shows landscapes grouped into categories as a vertical list of category rows, each row holding a
 * horizontal strip of square thumbnail tiles. onCreateView sizes the thumbnails, registers a
 * listener on the view model, installs an empty adapter and only then asks the view model to load.
 * When the categories arrive, the listener hides the progress bar and replaces the whole list. All
 * rows share one view pool and one thumbnail loader. Tapping a tile queues that landscape in the
 * view model, and onDestroyView disposes the loader and detaches the listener.
 */
package yo.activity.guide

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.Log2
import app.thumbnail2.DrawableIds
import app.guide.NewLandscapesViewModel
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeItem
import v4.Logger
import math.MathUtils
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Point2
import sizing.ThumbnailSizeCalculator
import app.thumbnail.ViewThumbnailLoader
import yo.app.R

class NewLandscapeFragment : Fragment() {
    private lateinit var categories: RecyclerView
    private lateinit var adapter: CategoriesAdapter
    private lateinit var progressBar: View
    private lateinit var landscapeThumbnailLoader: ViewThumbnailLoader
    private lateinit var viewModel: NewLandscapesViewModel
    /**
     * Shared by every horizontal row so that tile holders scrolled out of one row can be reused by
     * another, since all rows inflate the same tile layout.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()
    /**
     * Edge of the square thumbnails, computed once in onCreateView before any adapter creates a
     * holder; tile layout params and the loader's size both come from it.
     */
    private var thumbnailSize = 0
    /**
     * Handed to the loader's dispose in onDestroyView; it becomes false as soon as any tile is
     * tapped.
     */
    private var loadThumbnails = true

    private val categoryListener = object : ObjectEventListener<List<CategoryViewItem>?> {
        override fun onEvent(value: List<CategoryViewItem>?) {
            applyCategories(value as List<CategoryViewItem>)
        }
    }

    /**
     * Each event replaces the full list, so every update must carry all categories, not just
     * changed ones.
     */
    private fun applyCategories(list: List<CategoryViewItem>) {
        showProgress(false)
        adapter.items = list
        // Whole-list refresh with no diffing: every visible row is rebound, which resets its inner
        // adapter through setItems.
        adapter.notifyDataSetChanged()
    }

    /**
     * The spinner and the category list are shown in opposition, so exactly one of them is
     * visible.
     */
    private fun showProgress(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        categories.visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity()

        val view = inflater.inflate(R.layout.new_landscapes_fragment, container, false)
        thumbnailSize = ThumbnailSizeCalculator.calculate(activity)
        landscapeThumbnailLoader = ViewThumbnailLoader(activity)
        // Width and height are equal, so the loader works with square thumbnails matching the tile
        // size.
        landscapeThumbnailLoader.thumbnailSize = Point2(thumbnailSize.toFloat(), thumbnailSize.toFloat())

        progressBar = view.findViewById(R.id.progress_bar)
        categories = view.findViewById(R.id.categories)
        categories.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // Scoped to this fragment, so the model and its loaded items outlive view recreation.
        viewModel = ViewModelProvider(this).get(NewLandscapesViewModel::class.java)
        // Registered before loadItems so that a result delivered during loading reaches the
        // adapter; removed again in onDestroyView.
        viewModel.itemsLive.addListener(categoryListener)
        // Starts empty, so nothing is drawn until the first category event arrives.
        adapter = CategoriesAdapter(emptyList())
        categories.setAdapter(adapter)
        viewModel.loadItems()

        return view
    }

    override fun onDestroyView() {
        Log2.log("NewLandscapeFragment", "onDestroyView")
        // The loader is disposed before the listener is removed.
        landscapeThumbnailLoader.dispose(loadThumbnails)
        viewModel.itemsLive.removeListener(categoryListener)
        super.onDestroyView()
    }

    private inner class CategoriesAdapter(items: List<CategoryViewItem>) : RecyclerView.Adapter<CategoryViewHolder>() {
        var items: List<CategoryViewItem> = items

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val inflater = requireActivity().getSystemService("layout_inflater") as LayoutInflater
            val view = inflater.inflate(R.layout.new_landscapes_category_view_item, parent, false)
            return CategoryViewHolder(view)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            return holder.bind(position, items[position])
        }

        override fun getItemCount(): Int = items.size
    }

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView
        private val landscapeList: RecyclerView

        init {
            titleView = itemView.findViewById(R.id.title)
            landscapeList = itemView.findViewById(R.id.list)
            landscapeList.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            // Pointing every row at the fragment-level pool lets rows draw tiles from one common
            // cache.
            landscapeList.setRecycledViewPool(recycledViewPool)
            landscapeList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Keep the vertical category list from taking over while a row is dragged sideways
                    categories.requestDisallowInterceptTouchEvent(newState == RecyclerView.SCROLL_STATE_DRAGGING)
                }
            })
        }

        fun bind(i: Int, item: CategoryViewItem) {
            titleView.text = item.title

            // A holder builds its row adapter on first bind only; a recycled holder keeps that
            // adapter and just swaps in the new category's landscapes.
            if (landscapeList.adapter == null) {
                val adapter = LandscapesAdapter(item.items)
                landscapeList.adapter = adapter
            } else {
                (landscapeList.adapter as LandscapesAdapter).setItems(item.items)
            }
        }
    }

    private inner class LandscapesAdapter(items: List<LandscapeItem>) : RecyclerView.Adapter<LandscapeViewHolder>() {
        private var items: List<LandscapeItem> = emptyList()

        init {
            this.items = items
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeViewHolder {
            val inflater = requireActivity().getSystemService("layout_inflater") as LayoutInflater
            val view = inflater.inflate(R.layout.new_landscapes_landscape_view_item, parent, false)
            // Forces each tile to a square of thumbnailSize before the holder exists, so tiles
            // match the size the loader was given.
            val params = view.layoutParams
            params.width = MathUtils.toIntRoundedFloat(thumbnailSize.toFloat())
            params.height = MathUtils.toIntRoundedFloat(thumbnailSize.toFloat())
            return LandscapeViewHolder(view)
        }

        /**
         * Replaces the row's landscapes and redraws the entire row.
         */
        fun setItems(items: List<LandscapeItem>) {
            this.items = items
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: LandscapeViewHolder, position: Int) {
            return holder.bind(position, items[position])
        }

        override fun getItemCount(): Int = items.size
    }

    private inner class LandscapeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumbnailView: ImageView

        init {
            thumbnailView = view.findViewById(R.id.thumbnail)
        }

        fun bind(i: Int, item: LandscapeItem) {
            val url = item.thumbnailUrl
            // Reset to the placeholder first so a recycled tile never keeps the previous
            // landscape's image while loading or when the URL is empty.
            thumbnailView.setImageResource(DrawableIds.landscapePlaceholder)
            if (!TextUtils.isEmpty(url)) {
                // Only items with a non-empty thumbnail URL are loaded; the others keep the
                // placeholder.
                landscapeThumbnailLoader.loadIntoView(i, item, thumbnailView)
            }

            // Re-attached on every bind so the click acts on the item currently shown, not the one
            // the holder was first bound to.
            itemView.setOnClickListener {
                loadThumbnails = false
                viewModel.queueLandscapeUpdate(item)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Logger.log("NewLandscapeFragment", "onStart")
    }

    companion object
}
