/*
 * Vertical title-and-summary row inflated from a layout. Summary visibility comes from the
 * summaryVisible styled attribute, which defaults to shown. Callers set the texts through setTitle
 * and setSummary, or reach the TextViews directly through the getters.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.resources2.ArrayIds
import app.resources2.MenuIds
import app.resources2.ViewIds

class PropertyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {
    private lateinit var titleView: TextView
    private lateinit var summaryView: TextView

    init {
        initView(attrs, defStyleAttr)
    }

    /**
     * Runs from init, so both TextViews exist before any setter or getter is called.
     */
    private fun initView(attrs: AttributeSet?, defStyleAttr: Int) {
        orientation = VERTICAL
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(MenuIds.propertyView, this, true)
        titleView = findViewById(ViewIds.title)
        summaryView = findViewById(ViewIds.summary)

        val array = getContext().obtainStyledAttributes(
            attrs,
            ArrayIds.propertyViewAttrs,
            defStyleAttr,
            0,
        )
        // A missing attribute or null attrs keeps the summary visible.
        val hasSummary = array.getBoolean(ArrayIds.summaryVisible, true)
        setSummaryVisible(hasSummary)
    }

    fun getSummary(): TextView {
        return summaryView
    }

    fun getTitle(): TextView {
        return titleView
    }

    fun setSummary(text: CharSequence?) {
        getSummary().text = text
    }

    fun setSummaryVisible(value: Boolean) {
        getSummary().visibility = if (value) View.VISIBLE else View.GONE
    }

    fun setTitle(text: CharSequence?) {
        getTitle().text = text
    }

    /**
     * Sets equal top and bottom padding and keeps the current left and right padding, e.g. v=8
     * gives 8 above and 8 below.
     */
    fun setTopBottomPadding(v: Int) {
        setPadding(paddingLeft, v, paddingRight, v)
    }
}
