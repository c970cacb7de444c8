/*
 * List row holder that reports view type 6 to its adapter, while binding an item and clearing the
 * banner leave the row view as it is.
 */
package ui.landscape.holder

import android.view.View
import app.ads.NativeBannerController
import app.pritavan.CategoryViewItem
import menu.ItemHolder

class BannerViewHolder(itemView: View, bannerController: NativeBannerController) : ItemHolder(itemView) {

    override val viewType: Int
        get() = 6

    override fun bindItem(i: Int, categoryViewItem: CategoryViewItem) {
    }

    fun clearBanner() {
    }

}
