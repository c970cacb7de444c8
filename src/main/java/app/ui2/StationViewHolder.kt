/*
 * Binds one station row: a subtitle built into a reused SpannableStringBuilder, the station name
 * and logo from stationInfo, the radio button's checked state, click forwarding and a locked or
 * unlocked icon. Taps on the row and on the radio button both report the current
 * bindingAdapterPosition to clickListener. The radio button swallows its touches, so its checked
 * state changes only on bind. formatSubtitle is also exposed on the companion, so text can be
 * built without a holder.
 */
package app.ui2

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.icons.StationLogos
import app.stations.ProviderItem
import app.stations.StationItem
import app.units.UnitSystems
import views.ViewUtils
import yo.lib.mp.model.YoModel
import yo.app.R

class StationViewHolder(itemView: View) : BaseProviderViewHolder(itemView) {
    /**
     * Reused on every bind. formatSubtitle clears it before appending.
     */
    private val subtitle = SpannableStringBuilder()
    var clickListener: ((Int) -> Unit)? = null

    override fun bind(position: Int, model: ProviderItem) {
        super.bind(position, model)
        // Throws ClassCastException if the item is not a StationItem.
        val station = model as StationItem

        buildSubtitle(station)
        // The description view is hidden when the subtitle is empty.
        val hasContent = subtitle.length > 0
        ViewUtils.setVisible(descriptionView, hasContent)
        if (hasContent) {
            descriptionView.text = subtitle
        }

        val stationInfo = station.stationInfo
        // True only when stationInfo and its name are non-null and the name is not blank.
        val hasName = stationInfo?.name?.isBlank() == false

        // The separator shows only when there is no station info.
        ViewUtils.setVisible(getSeparatorView(), stationInfo == null)

        ViewUtils.setVisible(getTitleView2(), hasName)
        ViewUtils.setVisible(getLogoView(), hasName)
        // The title and logo are set whenever stationInfo exists, even when a blank name leaves
        // them hidden.
        if (stationInfo != null) {
            getTitleView2().text = stationInfo.name
            // Logo resources are addressed by an offset from the first logo id
            getLogoView().setImageResource(StationLogos.baseResourceId() + stationInfo.resId)
        }

        getRadioButton().isChecked = model.isChecked
        getRadioButton().setOnTouchListener { v, e ->
            if (e.action == MotionEvent.ACTION_UP) {
                // Reads the position at tap time, so the value can differ from the one passed to
                // bind; -1 (no longer laid out) is ignored.
                if (bindingAdapterPosition != -1) clickListener?.invoke(bindingAdapterPosition)
            }
            // Returning true consumes every touch, so the RadioButton never toggles itself. Its
            // state comes only from model.isChecked.
            true
        }

        itemView.setOnClickListener {
            if (bindingAdapterPosition != -1) clickListener?.invoke(bindingAdapterPosition)
        }

        // The divider shows only for paid stations when the license is not unlimited.
        val forecaConfig = station.paidPws && !YoModel.licenseManager.isUnlimited
        ViewUtils.setVisible(getDividerView(), forecaConfig)
        // A station that is not selected gets ic_station_unlocked, and a selected one gets
        // ic_station_locked.
        val iconId = pickIconTint(station.selected.not())
        getIconView().setImageDrawable(ViewUtils.getDrawable(itemView, iconId))
    }

    private fun buildSubtitle(station: StationItem) {
        subtitle.clear()
        formatSubtitle(subtitle, station)
    }

    /**
     * These getters look the view up by id on each call.
     */
    private fun getIconView(): ImageView {
        return itemView.findViewById(R.id.iconView)
    }

    private fun getDividerView(): View {
        return itemView.findViewById(R.id.dividerView)
    }

    private fun getSeparatorView(): View {
        return itemView.findViewById(R.id.separatorView)
    }

    private fun getRadioButton(): RadioButton {
        return itemView.findViewById(R.id.radioButton)
    }

    private fun getTitleView2(): TextView {
        return itemView.findViewById(R.id.stationTitleView)
    }

    private fun getLogoView(): ImageView {
        return itemView.findViewById(R.id.stationLogoView)
    }

    private fun pickIconTint(unlocked: Boolean): Int {
        return if (unlocked) R.drawable.ic_station_unlocked else R.drawable.ic_station_locked
    }

    companion object {
        /**
         * Builds "title subtitle - distance" into the given builder and returns that same builder.
         * A separator goes in only when text already comes before it. Example: title "A", subtitle
         * "B" and distance 2.5 give "A B - " plus formatValue of 2500.0. A null part is skipped,
         * and so is a NaN distance.
         */
        fun formatSubtitle(stringBuilder: SpannableStringBuilder, stationItem: StationItem): CharSequence {
            stringBuilder.clear()
            val title = stationItem.title
            if (title != null) {
                stringBuilder.append(title)
            }
            val subtitle = stationItem.subtitle
            if (subtitle != null) {
                if (stringBuilder.isNotEmpty()) stringBuilder.append(" ")
                stringBuilder.append(subtitle)
                if (stationItem.favorite) {
                    // The span starts at the length minus subtitle.length, so it covers only the
                    // subtitle just appended.
                    stringBuilder.setSpan(StyleSpan(Typeface.BOLD), stringBuilder.length - subtitle.length, stringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            if (!stationItem.distance.isNaN()) {
                // The distance is multiplied by 1000 before UnitSystems formats it as a "distance"
                // value.
                val distanceText = UnitSystems.formatValue("distance", stationItem.distance * 1000, true)
                if (stringBuilder.isNotEmpty()) stringBuilder.append(" - ")
                stringBuilder.append(distanceText)
            }
            return stringBuilder
        }
    }
}
