/*
 * Binds one landscape thumbnail cell of a category list. It looks up every child view once at
 * construction and hands the item to the model. On each bind it resets and then derives the photo,
 * the lock, favorite and premium icons, the title, the overlay badges and the download count from
 * the item's flags. Clicks and long clicks go back to the model with the holder's position at the
 * time of the click. Lockable items need setPlaceholder to be called first, because that drawable
 * is what the lock icon shows.
 */
package ui.landscape.holder

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.core.Clock
import app.flags.AppBuildInfo
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeItem
import app.thumbnail2.DimenIds
import app.thumbnail2.DrawableIds
import app.thumbnail2.ViewIds
import com.squareup.picasso.Picasso
import menu.BoundViewHolder
import views.ViewUtils

class LandscapeItemViewHolder(itemView: View, private val model: LandscapeItemModel) : BoundViewHolder(itemView) {
    private val titleContainer = itemView.findViewById<View>(ViewIds.titleContainer)
    private val titleView: TextView = titleContainer.findViewById(ViewIds.title)
    private val iconView: ImageView = titleContainer.findViewById(ViewIds.icon)
    private val badgeView: ImageView = itemView.findViewById(ViewIds.badge)
    private val photoView: ImageView = itemView.findViewById(ViewIds.photo)
    private val lockIcon: ImageView = itemView.findViewById(ViewIds.lockIcon)
    private val favoriteIcon: ImageView = itemView.findViewById(ViewIds.favoriteIcon)
    private val premiumIcon: ImageView = itemView.findViewById(ViewIds.premiumIcon)
    private val overlayGroup: ViewGroup = itemView.findViewById(ViewIds.overlay)
    private val newBadgeView: View = itemView.findViewById(ViewIds.newBadge)
    private val offlineBadge: View = itemView.findViewById(ViewIds.offlineBadge)
    private val footer: View = itemView.findViewById(ViewIds.footer)
    private val properties = itemView.findViewById<View>(ViewIds.properties)
    private val priceView: TextView = footer.findViewById(ViewIds.title)

    /**
     * Drawable put into the lock icon for lockable items that are still locked; it stays null
     * until setPlaceholder is called.
     */
    private var placeholder: Drawable? = null

    override fun bindModel(i: Int, categoryViewItem: CategoryViewItem, item: LandscapeItem) {
        model.setItem(item)

        ViewUtils.setVisible(properties, item.isSelected)

        val thumbnailUrl = item.thumbnailUrl
        // The model loads the real photo only when the category shows thumbnails and the item has
        // a URL; otherwise Picasso fails on the missing file and leaves the placeholder.
        if (categoryViewItem.showThumbnails && !thumbnailUrl.isNullOrEmpty()) {
            model.loadPhoto(i, item, photoView)
        } else {
            // A path that does not exist, so only the placeholder is shown
            Picasso.get()
                .load("file:///sdcard/nofileatall.jpg")
                .placeholder(DrawableIds.landscapePlaceholder)
                .into(photoView)
        }

        // All badge icons are hidden first because the holder is recycled, and each branch below
        // only turns on the ones it needs.
        ViewUtils.setVisible(badgeView, false)
        ViewUtils.setVisible(iconView, false)
        ViewUtils.setVisible(lockIcon, false)
        ViewUtils.setVisible(favoriteIcon, false)
        ViewUtils.setVisible(premiumIcon, false)
        // Lockable case: a locked item shows the lock with the placeholder, and a new item adds
        // the favorite icon when locked or the premium icon when unlocked; for example, new and
        // unlocked shows only the premium icon.
        if (item.isLockable) {
            val isNew = item.isNew
            val isUnlocked = item.unlocked
            lockIcon.visibility = if (!isUnlocked) View.VISIBLE else View.GONE
            if (!isUnlocked) {
                lockIcon.setImageDrawable(placeholder)
            }
            ViewUtils.setVisible(favoriteIcon, isNew && !isUnlocked)
            ViewUtils.setVisible(premiumIcon, isNew && isUnlocked)
        } else {
            val isNew = item.isNew
            val isPremium = item.isPremium
            ViewUtils.setVisible(premiumIcon, isNew && !isPremium)
            ViewUtils.setVisible(lockIcon, !isNew && isPremium)
            ViewUtils.setVisible(favoriteIcon, isNew && isPremium)
        }

        // Premium items never show a title, whatever showTitle says.
        val showTitleFlag = item.showTitle && !item.isPremium
        ViewUtils.setVisible(titleContainer, showTitleFlag)
        if (showTitleFlag && !item.isPremium) {
            // Get the title from the landscape item
            val title = item.title
            titleView.visibility = if (!title.isNullOrEmpty()) View.VISIBLE else View.GONE
            titleView.text = title

            val padding = itemView.context.resources.getDimensionPixelSize(DimenIds.titlePadding)
            val isFavorite = item.isFavorite
            // A favorite drops the title's start padding to 0 so that the heart icon sits in that
            // space; other titles are indented by the titlePadding dimension.
            val paddingStart = if (isFavorite) 0 else padding
            ViewUtils.setVisible(iconView, isFavorite)
            titleView.setPadding(paddingStart, titleView.paddingTop, titleView.paddingRight, titleView.paddingBottom)
        }
        else {
            // Without a title, a favorite hides the three status icons and shows the badge view in
            // their place.
            if (item.isFavorite) {
                ViewUtils.setVisible(premiumIcon, false)
                ViewUtils.setVisible(favoriteIcon, false)
                ViewUtils.setVisible(lockIcon, false)
                ViewUtils.setVisible(badgeView, item.isFavorite)
            }
        }

        itemView.setOnLongClickListener(null)
        itemView.onFocusChangeListener = null
        itemView.setOnClickListener(null)
        itemView.isSelected = item.isSelected
        if (AppBuildInfo.isDevMode()) {
            if (item.isSelected) {
                itemView.isSelected = true
                itemView.requestFocus()
            }
        }
        // Activated state marks items whose content is already loaded, so the selector drawables
        // can style them apart.
        itemView.isActivated = item.isLoaded
        // Handlers read layoutPosition when the click happens rather than the bind index i, so the
        // position stays right after items move.
        itemView.setOnLongClickListener {
            model.onItemLongClick(layoutPosition, item)
        }

        itemView.setOnClickListener {
            model.onItemClick(layoutPosition, item)
        }

        photoView.clipToOutline = true

        // The overlay group is shown when either of its two badges is, and each badge follows its
        // own flag.
        val showOverlay = item.hasNightView || item.isPinned
        ViewUtils.setVisible(overlayGroup, showOverlay)
        ViewUtils.setVisible(newBadgeView, item.hasNightView)
        ViewUtils.setVisible(offlineBadge, item.isPinned)
        // The footer appears only when a download count exists, and Clock.formatCount formats that
        // count into the price view.
        ViewUtils.setVisible(footer, item.downloads != null)
        item.downloads?.let {
            priceView.text = Clock.formatCount(it.toLong())
        }
    }

    fun setPlaceholder(p: Drawable?) {
        placeholder = p
    }
}
