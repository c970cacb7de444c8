/*
 * Card view for one landscape entry in a TV list. It inflates its layout on creation, and bind
 * copies a PositionedLandscape's title, download count, night, trial, locked and selected flags
 * into view visibility. The bottom section shows only while the card is activated and some bind
 * has found content for it. Child views are looked up with findViewById on each access rather than
 * kept in fields.
 */
package app.tv

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.BaseCardView
import app.core.Clock
import app.landscape.organizer.PositionedLandscape
import views.ViewUtils
import yo.app.R

/**
 * TV version of landscape list item.
 */
class PritaVanItemView constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : BaseCardView(context, attrs, defStyle) {
    /**
     * Each of these getters runs findViewById on every access, so repeated reads in bind repeat
     * the lookup.
     */
    private val bottomContainer: ViewGroup
        get() = findViewById(R.id.bottom_container)


    private val title: TextView
        get() = titleContainer.findViewById(R.id.text)

    private val titleContainer: LinearLayout
        get() = bottomContainer.findViewById(R.id.title_container)

    private val titleImage: ImageView
        get() = titleContainer.findViewById(R.id.image)

    private val downloadsContainer: ViewGroup
        get() = bottomContainer.findViewById(R.id.downloads_container)

    private val downloadsCount: TextView
        get() = downloadsContainer.findViewById(R.id.text)

    private val nightContainer: ViewGroup
        get() = findViewById(R.id.night_container)

    private val lockedContainer: ViewGroup
        get() = findViewById(R.id.locked_container)

    private val lockedIcon: View
        get() = lockedContainer.findViewById(R.id.iv_locked)

    private val selectedIcon: View
        get() = lockedContainer.findViewById(R.id.selected)

    private val trialIcon: View
        get() = lockedContainer.findViewById(R.id.trial)

    /**
     * Sticky flag: bind only ORs new reasons into it, so once true it stays true even if the card
     * is rebound to an item with no title and no downloads.
     */
    var hasBottomSection = false

    init {
        LayoutInflater.from(context).inflate(R.layout.tv_landscape_organizer_landscape_item, this)
        // Lets the card take focus in touch mode as well as with the remote.
        isFocusableInTouchMode = true
    }

    val image: ImageView
       get() = findViewById(R.id.image)

    fun bind(item: PositionedLandscape) {
        val landscapeItem = item.landscapeItem
        hasBottomSection = hasBottomSection or landscapeItem.showTitle or (landscapeItem.downloads != null)
        ViewUtils.setVisible(title, landscapeItem.showTitle)
        if (landscapeItem.showTitle) {
            title.text = (landscapeItem.title)
        }
        // The title's image marks trial items.
        ViewUtils.setVisible(titleImage, landscapeItem.isTrial)

        val isSelected = landscapeItem.isSelected
        // The corner container shows for locked, trial or selected items, and the code below picks
        // the icon. For example, a locked trial item that isn't selected shows the trial icon and
        // hides the lock.
        val isLockedContainerVisible = landscapeItem.locked or landscapeItem.isTrial or isSelected
        ViewUtils.setVisible(lockedContainer, isLockedContainerVisible)
        ViewUtils.setVisible(lockedIcon, landscapeItem.locked)
        ViewUtils.setVisible(selectedIcon, false)
        ViewUtils.setVisible(trialIcon, landscapeItem.isTrial)
        if (landscapeItem.isTrial) {
            ViewUtils.setVisible(lockedIcon, false)
        }
        // A download count replaces the title, even when showTitle is set.
        val hasDownloadsCount = landscapeItem.downloads != null
        ViewUtils.setVisible(downloadsContainer, hasDownloadsCount)
        if (hasDownloadsCount) {
            val count: Long = landscapeItem.downloads!!.toLong()
            ViewUtils.setVisible(title, false)
            downloadsCount.text = Clock.format(count)
        }
        ViewUtils.setVisible(nightContainer, landscapeItem.hasNightView)
        // Selection overrides the other badges: the container is shown with only the selected
        // icon.
        if (isSelected) {
            ViewUtils.setVisible(lockedContainer, true)
            ViewUtils.setVisible(lockedIcon, false)
            ViewUtils.setVisible(selectedIcon, true)
            ViewUtils.setVisible(trialIcon, false)
        }
    }

    /**
     * The framework calls this when activation changes. The bottom section shows only when the
     * card is activated and hasBottomSection is true, so before any bind it stays hidden.
     */
    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        ViewUtils.setVisible(bottomContainer, hasBottomSection && activated)
    }
}
