/*
 * RecyclerView adapter over ListSource.items. View types are 0 for a home item, 2 for a
 * suggestion, 1 for any other SearchItem and 3 for a BannerAdId. Row holders get ItemEvents and
 * the menu listener, while banner holders share the NativeBannerController. Bound banner holders
 * are recorded by position so that clearBanners can stop them all.
 */
package app.search

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ads.NativeBannerController
import app.permission.LayoutIds
import app.state.BannerAdId
import app.state.ViewState
import yo.location.ui.mp.search.SearchItem

class SearchItemAdapter(
    private val itemEvents: ItemEvents,
    private val nativeBannerController: NativeBannerController,
    private val listSource: ListSource
) : RecyclerView.Adapter<SearchItemViewHolder>() {
    var menuListener: ((ItemViewHolder) -> Unit)? = null
    /**
     * Holders are keyed by the position they were bound at. A holder rebound at another position
     * is added under that key too, and old keys stay until clearBanners.
     */
    private val bannerHolders = SparseArray<BannerItemViewHolder>()

    private fun forEachBanner(l: (BannerItemViewHolder) -> Unit) {
        val n = bannerHolders.size()
        for (k in 0 until n) {
            val key: Int = bannerHolders.keyAt(k)
            bannerHolders.get(key)?.let { l(it) }
        }
    }

    override fun getItemCount() = listSource.items.count()


    override fun getItemViewType(position: Int): Int {
        val item = listSource.items[position]
        return when (item) {
            is SearchItem -> when {
                // Home is checked first, so an item that is both home and a suggestion gets type
                // 0.
                item.isHome -> 0
                item.isSuggestion -> 2
                else -> 1
            }
            is BannerAdId -> 3
            else -> throw IllegalArgumentException("Unknown item type $item")
        }
    }

    /**
     * Each recorded banner is stopped before the map is emptied.
     */
    fun clearBanners() {
        forEachBanner { item -> item.stopBanner() }
        bannerHolders.clear()
    }

    override fun onBindViewHolder(holder: SearchItemViewHolder, position: Int) {
        (holder as? ItemViewHolder)?.let { vh ->
            vh.longClickListener = menuListener
            val item = listSource.items[position] as ViewState
            // Expandability and draggability come from the item's visible and loaded flags at
            // every bind, replacing the values set when the holder was created.
            vh.setExpandable(item.visible)
            vh.draggable = item.loaded
        }

        holder.bind(position, listSource.items[position] as ViewState)

        (holder as? BannerItemViewHolder)?.let {
            bannerHolders.put(position, it)
        }
    }

    companion object {}

    /**
     * Types 1 and 2 share the location layout, and only type 1 starts as draggable and expandable.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchItemViewHolder {
        val isBanner = viewType == 3
        val context = parent.context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (isBanner) {
            val v = inflater.inflate(LayoutIds.bannerItem, parent, false)
            return BannerItemViewHolder(v, nativeBannerController)
        }
        val isDraggable = viewType == 1
        val isExpandable = viewType == 1
        val layoutId = if (viewType == 0) LayoutIds.homeItem else LayoutIds.locationItem
        val v =
            inflater.inflate(layoutId, parent, false)
        return ItemViewHolder(v, itemEvents, isDraggable, isExpandable)
    }
}
