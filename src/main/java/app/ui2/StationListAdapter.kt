/*
 * RecyclerView adapter over a flat list of ProviderItem rows of several kinds. The view type is
 * the ordinal of each item's ItemType, and onCreateViewHolder maps each ordinal to a layout and a
 * holder. Row events go to nullable listener properties set by the owner, and a null listener
 * drops the event. Provider rows go through selectStation, which moves the checked flag between
 * items. addItems appends and redraws everything, refreshItem redraws one item found by identity,
 * and bindListener runs after every bind.
 */
package app.ui2

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.stations.ErrorItem
import app.stations.HeaderItem
import app.stations.ItemType
import app.stations.ProviderItem
import views.ViewUtils
import yo.app.R

class StationListAdapter: RecyclerView.Adapter<ItemViewHolder>() {
    /**
     * Holder positions index straight into this list, so any change to it needs a matching notify
     * call.
     */
    val items: MutableList<ProviderItem> = ArrayList()

    /**
     * Receives the adapter position of the tapped station row.
     */
    var stationClickListener: ((Int) -> Unit)? = null
    var headerClickListener: ((ProviderItem) -> Unit)? = null
    /**
     * Receives the index of the item that has just been checked.
     */
    var selectionListener: ((Int) -> Unit)? = null
    var bindListener: ((ProviderItem) -> Unit)? = null
    var addCustomAction: (() -> Unit)? = null
    /**
     * Receives the position that the add-custom row had when it was bound.
     */
    var addStationListener: ((Int) -> Unit)? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Must match the ordinal comparisons in onCreateViewHolder, since both derive from
        // ItemType.
        return items[position].type.ordinal
    }

    fun addItems(items: MutableList<ProviderItem>) {
        this.items.addAll(items)
        // Appends after the existing items and rebinds every row, not only the new ones.
        notifyDataSetChanged()
    }

    fun indexOfStation(station: ProviderItem): Int {
        // Uses identity, not equals, so an equal but distinct object gives -1.
        return items.indexOfFirst { it === station }
    }


    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindItem(holder, position)
    }

    private fun bindItem(holder: ItemViewHolder, position: Int) {
        holder.bind(position, items[position])
        // Runs after holder.bind on every bind, rebinds included.
        bindListener?.invoke(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        when(viewType) {
            ItemType.TYPE_PROVIDER.ordinal -> {
                val view: View = ViewUtils.inflater(parent).inflate(R.layout.weather_provider_row, parent, false)
                var holder = ProviderViewHolder(view)
                // Provider taps change selection here instead of going straight to a listener.
                holder.setOnItemClickListener { i -> selectStation(i) }
                return holder
            }
            ItemType.TYPE_STATION.ordinal -> {
                val view = ViewUtils.inflater(parent).inflate(R.layout.station_row, parent, false)
                val holder = StationViewHolder(view)
                // Station taps skip selection and only forward the position.
                holder.clickListener = { i -> stationClickListener?.invoke(i) }
                return holder
            }
            ItemType.TYPE_LOADING.ordinal -> {
                val view = ViewUtils.inflater(parent).inflate(R.layout.loading_row, parent, false)
                val holder = object : ItemViewHolder(view) {
                    override fun bind(position: Int, item: ProviderItem) {
                        // No specific binding needed for loading item
                    }
                }
                return holder
            }

            ItemType.TYPE_ERROR.ordinal -> {
                val view = ViewUtils.inflater(parent).inflate(R.layout.error_row, parent, false)
                return createErrorHolder(view)
            }

            ItemType.TYPE_HEADER.ordinal -> {
                val view = ViewUtils.inflater(parent).inflate(R.layout.provider_row, parent, false)
                // Padding is worked out on each bind. Position 0 gets small_spacing on top and any
                // other position, such as 3, gets large_spacing.
                val holder = ItemViewHolder.create(view) { position: Int, model: ProviderItem, _: View ->
                    val horSpacing = parent.context.resources.getDimensionPixelSize(R.dimen.horizontal_margin)
                    val smallVerSpacing = parent.context.resources.getDimensionPixelSize(R.dimen.small_spacing)
                    val topSpacing = if (position == 0) parent.context.resources.getDimensionPixelSize(R.dimen.small_spacing) else parent.context.resources.getDimensionPixelSize(R.dimen.large_spacing)
                    val bottomSpacing = 0
                    ViewCompat.setPaddingRelative(view, horSpacing, topSpacing, smallVerSpacing, bottomSpacing)
                    val titleView = view.findViewById<TextView>(R.id.titleView)
                    titleView.setTypeface(Typeface.DEFAULT_BOLD)
                    // Throws IllegalStateException if a header-type item is not a HeaderItem.
                    check(model is HeaderItem)
                    titleView.text = model.description
                    val button = view.findViewById<TextView>(R.id.actionButton)
                    // The action button shows only when expanded. Its label is the item title,
                    // underlined over its full length.
                    ViewUtils.setVisible(button, model.expanded)
                    val spannable = SpannableString(model.title)
                    spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
                    button.text = spannable
                    button.setOnClickListener { headerClickListener?.invoke(model) }
                    if (model.expanded) {
                        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(button, ContextCompat.getDrawable(view.context, R.drawable.ic_header_action), null, null, null)
                        button.setCompoundDrawablePadding(view.context.resources.getDimensionPixelSize(R.dimen.small_spacing))
                        TextViewCompat.setCompoundDrawableTintList(button, ColorStateList.valueOf(ContextCompat.getColor(view.context, R.color.header_action_tint)))
                    }
                }
                return holder
            }

            ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal -> {
                val view = ViewUtils.inflater(parent).inflate(R.layout.add_custom_row, parent, false)
                return createAddStationHolder(view)
            }

            else -> throw Error("Not implemented")
        }
    }

    fun refreshItem(item: ProviderItem) {
        val index = items.indexOfFirst { it === item }
        // An item not found in the list is ignored.
        if (index == -1) return
        notifyItemChanged(index)
    }

    /**
     * Returns at once if item i is already checked. Otherwise it clears the first checked item it
     * finds and then checks i, notifying both. Example: if 2 is checked and 5 is tapped, 2 is
     * cleared and redrawn, 5 is checked and redrawn, and selectionListener gets 5.
     */
    private fun selectStation(i: Int) {
        if (items[i].isChecked) return
        var index = -1
        for (i2 in items.indices) {
            if (items[i2].isChecked) {
                index = i2
                break
            }
        }
        if (index != -1) {
            items[index].isChecked = false
            notifyItemChanged(index)
        }
        items[i].isChecked = true
        notifyItemChanged(i)
        if (i >= 0) {
            selectionListener?.invoke(i)
        }
    }

    private fun createErrorHolder(view: View): ItemViewHolder {
        return ItemViewHolder.create(view) { position: Int, model: ProviderItem, _: View ->
            require(model is ErrorItem)
            val button = view.findViewById<Button>(R.id.actionButton)
            button.setOnClickListener { addCustomAction?.invoke() }
            button.text = model.buttonText

            val description = view.findViewById<TextView>(R.id.errorText)
            description.text = model.description
        }
    }

    private fun createAddStationHolder(view: View): ItemViewHolder {
        return ItemViewHolder.create(view) { position: Int, model: ProviderItem, _: View ->
            val text: CharSequence = model.description ?: ""
            val addText = view.findViewById<TextView>(R.id.addStationText)
            val spannedText = SpannableString(text)
            spannedText.setSpan(UnderlineSpan(), 0, spannedText.length, 0)
            addText.text = spannedText
            addText.setOnClickListener {
                // Uses the position captured at bind time, not the position at click time.
                addStationListener?.invoke(position)
            }
        }
    }

}
