/*
 * Binds a SearchItem into a search-list row. init looks up the row's views once; the nullable
 * views may be absent from the inflated layout. bindItem is called again each time the holder is
 * recycled, so it resets elevation, visibility, enabled state and every listener instead of
 * assuming a fresh view. Clicks are forwarded to ItemEvents, while a long click, or a touch-down
 * on the icon, goes to longClickListener, which the adapter sets.
 */
package app.search

import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.permission.ViewIds
import app.resources2.DimenIds
import app.state.ViewState
import app.widget2.WidgetIconHelper
import com.google.android.material.button.MaterialButton
import yo.location.ui.mp.search.SearchItem
import weather.Weather

/**
 * Common manager for the individual cells in RecyclerView.
 */
class ItemViewHolder(view: View, private val callback: ItemEvents, isDraggable: Boolean, expandable: Boolean) : SearchItemViewHolder(view) {
    private val titleView: TextView
    private val iconView: ImageView
    private val actionContainer: View
    /**
     * Views from here down may be missing in some layouts, so every use goes through ?. or an
     * explicit check.
     */
    private val subtitleView: TextView?
    private val progressBar: ProgressBar?
    private val actionButton: Button?
    private val linkView: TextView?
    private val extraView: View?
    private val detailsView: View?
    private val labelView: TextView?
    var longClickListener: ((ItemViewHolder) -> Unit)? = null
    /**
     * These defaults run before the init block at the end of the class, which then overwrites
     * expandable with the constructor value; moving init above this line would leave expandable
     * false.
     */
    private var expandable = false
    private var dragging = false

    override fun isExpandable(): Boolean {
        return expandable
    }

    override fun setExpandable(expandable: Boolean) {
        this.expandable = expandable
    }

    /**
     * Elevation is 16 while dragging and 0 otherwise.
     */
    override fun setDragging(dragging: Boolean) {
        this.dragging = dragging
        if (dragging) ViewCompat.setElevation(itemView, 16f) else ViewCompat.setElevation(itemView, 0f)
    }

    /**
     * Items that are not a SearchItem are ignored without error.
     */
    override fun bind(index: Int, item: ViewState) {
        (item as? SearchItem)?.let { bindItem(index, it) }
    }

    fun bindItem(index: Int, item: SearchItem) {
        // This clears any elevation a recycled holder kept from an earlier drag.
        ViewCompat.setElevation(itemView, 0f)
        val mainTile = item.isHome
        titleView.text = item.name
        val editing = item.changed
        // The icon is shown only when the item has an initial type and its changed flag is off.
        val showIcon = item.initialType != SearchItem.ItemType.NONE && !editing
        iconView.visibility = if (showIcon) View.VISIBLE else View.GONE
        if (showIcon) {
            iconView.setImageResource(SearchModes.getModeIcon(item.initialType))
        }
        // The long-click listener is cleared first so that a recycled row does not keep one from
        // an earlier visible item.
        itemView.setOnLongClickListener(null)
        if (item.visible) {
            itemView.setOnLongClickListener {
                longClickListener?.invoke(this)
                true
            }
        }
        actionContainer.isEnabled = true
        actionContainer.visibility = if (item.isActionVisible) View.VISIBLE else View.GONE
        actionContainer.setOnClickListener {
            // The container is disabled on the first press so it cannot fire twice; the next bind
            // re-enables it.
            actionContainer.isEnabled = false
            callback.dispatchPress(it, item)
        }
        if (showIcon && item.isRecent) {
            iconView.isEnabled = true
            iconView.setOnClickListener {
                // The listener removes itself, so "more" fires at most once per bind.
                iconView.setOnClickListener(null)
                callback.dispatchMore(item)
            }
        } else {
            iconView.isEnabled = false
            iconView.setOnClickListener(null)
        }
        if (item.visible) {
            iconView.isEnabled = true
            // For a visible item, a touch-down on the icon calls longClickListener at once and
            // consumes the down event; every other action returns false.
            iconView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, e: MotionEvent): Boolean {
                    if (e.action == MotionEvent.ACTION_DOWN) {
                        longClickListener?.invoke(this@ItemViewHolder)
                        return true
                    }
                    return false
                }
            })
        } else {
            iconView.setOnTouchListener(null)
        }
        itemView.setOnClickListener {
            callback.dispatchClick(item)
        }
        val subtitle = !TextUtils.isEmpty(item.subtitle)
        // The action button and link are filled in only for a home item in compact mode.
        val showDetails = mainTile && item.isCompact
        subtitleView?.visibility = if (subtitle) View.VISIBLE else View.GONE
        if (subtitle) {
            subtitleView?.text = item.subtitle
        }
        // For rows that are not home rows, the progress bar, button and link keep whatever
        // visibility the layout or an earlier bind gave them.
        if (mainTile) {
            progressBar?.visibility = if (editing) View.VISIBLE else View.GONE
            actionButton?.visibility = if (item.isCompact) View.VISIBLE else View.GONE
            linkView?.visibility = if (item.isCompact) View.VISIBLE else View.GONE
        }
        if (showDetails) {
            // The cast fails if the layout has no action button or if it is not a MaterialButton.
            val mb = actionButton as MaterialButton

            mb.setIconResource(SearchModes.getModeIcon(item.type))
            mb.iconPadding = itemView.context.resources.getDimensionPixelSize(DimenIds.iconPadding)
            mb.text = item.description
            mb.setOnClickListener {
                callback.dispatchIcon(item)
            }
            val spannable = SpannableString(item.address)
            // The underline covers the whole address.
            spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
            // checkNotNull throws if the layout lacks the link view, and it smart-casts linkView
            // for the next line.
            checkNotNull(linkView).setText(spannable)
            linkView.setOnClickListener {
                callback.dispatchLink(item)
            }
        }
        // The details area shows when the item is a geolocation or has weather. Temperature and
        // icon appear only with weather, and the spinner only for geolocation.
        detailsView?.let { view ->
            val showDetail: kotlin.Boolean = item.isGeoLocation || item.weather != null
            view.visibility = if (showDetail) View.VISIBLE else View.GONE
            val weather: Weather? = item.weather
            val showWeather = weather != null
            val content = view.findViewById<TextView>(ViewIds.temperature)!!
            content.visibility = if (showWeather) View.VISIBLE else View.GONE
            val icon = view.findViewById<ImageView>(ViewIds.icon)!!
            icon.visibility = if (showWeather) View.VISIBLE else View.GONE
            weather?.let {
                content.text = weather.temperature
                // The icon id is the helper's base id plus the weather index, for example base
                // 1000 with index 3 gives 1003, so the icons must have consecutive ids in index
                // order.
                val resId = WidgetIconHelper.getIconResId() + weather.iconIndex
                icon.setImageResource(resId)
            }
            val progressBar = view.findViewById<ProgressBar>(ViewIds.detailsProgress)!!
            (progressBar).visibility = if (item.isGeoLocation) View.VISIBLE else View.GONE
        }
        // The label shows whenever the summary is non-null, even if it is empty.
        var createLabel = labelView != null && item.summary != null
        labelView?.visibility = if (createLabel) View.VISIBLE else View.GONE
        if (createLabel) {
            labelView?.text = item.summary
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so this block runs after
     * the field defaults above.
     */
    init {
        titleView = view.findViewById(ViewIds.title)
        iconView = view.findViewById(ViewIds.icon)
        actionContainer = view.findViewById(ViewIds.action)
        subtitleView = view.findViewById(ViewIds.subtitle)
        progressBar = view.findViewById(ViewIds.progress)
        actionButton = view.findViewById(ViewIds.actionButton)
        linkView = view.findViewById(ViewIds.link)
        extraView = view.findViewById(ViewIds.extra)
        detailsView = view.findViewById(ViewIds.details)
        labelView = view.findViewById(ViewIds.label)
        draggable = isDraggable
        this.expandable = expandable
    }
}
