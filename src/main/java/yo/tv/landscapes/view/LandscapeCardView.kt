package yo.tv.landscapes.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.landscape.organizer.PositionedLandscape

/**
 * A landscape card in the TV organizer's rows: the landscape's thumbnail filling the card, with
 * its title along the bottom when the item shows one. The card is focusable so the remote can
 * move across the row; the selected item is shown activated.
 */
class LandscapeCardView(context: Context) : FrameLayout(context) {
    private val image = ImageView(context)
    private val title = TextView(context)

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        val density = resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((CARD_WIDTH_DP * density).toInt(), (CARD_HEIGHT_DP * density).toInt())
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        title.setTextColor(Color.WHITE)
        title.setBackgroundColor(TITLE_BACKGROUND)
        title.setSingleLine(true)
        val padding = (4 * density).toInt()
        title.setPadding(padding, padding, padding, padding)
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /** Shows [item]'s title (or its file name) and selection; the thumbnail is loaded by the caller into [getImage]. */
    fun setItem(item: PositionedLandscape) {
        val landscape = item.landscapeItem
        val text = landscape.title ?: landscape.name
        title.text = text
        title.visibility = if (landscape.showTitle && !text.isNullOrEmpty()) VISIBLE else GONE
        isActivated = landscape.isSelected
        image.setImageDrawable(null)
    }

    fun getImage(): ImageView = image

    companion object {
        private const val CARD_WIDTH_DP = 160
        private const val CARD_HEIGHT_DP = 90
        private val TITLE_BACKGROUND = Color.argb(0x99, 0, 0, 0)
    }
}
