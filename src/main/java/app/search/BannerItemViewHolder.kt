/*
 * Row holder for a native banner ad in the search list. Binding hands the item's banner id and the
 * row view to NativeBannerController, and stopBanner later asks the same controller to stop that
 * id. Rows of this kind are marked swipeable, and drag state is not supported.
 */
package app.search

import android.view.View
import app.ads.NativeBannerController
import app.state.BannerAdId
import app.state.ViewState
import v4.Logger

class BannerItemViewHolder(itemView: View, private val bannerViewController: NativeBannerController) :
    SearchItemViewHolder(itemView) {
    private lateinit var bannerAdId: String
    private var expandable = false

    init {
        swipeable = true
    }

    override fun isExpandable() = expandable

    override fun setExpandable(expandable: Boolean) {
        this.expandable = expandable;
    }

    override fun setDragging(dragging: Boolean) {
        // Any call throws IllegalStateException, whatever the argument.
        throw IllegalStateException("Not available")
    }

    override fun bind(index: Int, item: ViewState) {
        bindBanner(index, item as BannerAdId)
    }

    fun bindBanner(index: Int, item: BannerAdId) {
        // This throws IllegalStateException when the item carries no banner id.
        bannerAdId = checkNotNull(item.bannerAdId)
        bannerViewController.bindView(bannerAdId, itemView)
    }

    /**
     * bindBanner must have run first; otherwise reading the lateinit bannerAdId throws.
     */
    fun stopBanner() {
        log("stop")
        bannerViewController.stop(bannerAdId)
    }

    companion object {
        private var debugLogging = true
    }

    private fun log(msg: String) {
        if (debugLogging) {
            // The log line is prefixed with this holder's toString so that entries from different
            // holders can be told apart.
            Logger.debug("BannerItemViewHolder", "$this : $msg")
        }
    }
}
