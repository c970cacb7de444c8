/*
 * Switch row that combines an inflated PropertyView for title and summary with a SwitchCompat
 * toggle. A click anywhere on the frame flips the toggle. Checked state, enabled state, texts and
 * the change listener are forwarded to the child views, which are looked up by id on every call.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import app.resources2.ArrayIds
import app.resources2.MenuIds
import app.resources2.ViewIds
import views.ViewUtils

class YoSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        initView(attrs, defStyleAttr)
    }

    private fun initView(attrs: AttributeSet?, defStyleAttr: Int) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(MenuIds.yoSwitch, this, true)

        val array = getContext().obtainStyledAttributes(
            attrs,
            ArrayIds.propertyViewAttrs,
            defStyleAttr,
            0,
        )
        // Reads the switch-specific index from the property view's attribute set; the default of
        // true shows the summary.
        val hasSummary = array.getBoolean(ArrayIds.switchSummaryVisible, true)
        array.recycle()
        getPropertyView().setSummaryVisible(hasSummary)

        // Flipping isChecked here also fires any listener set through setOnCheckedChangeListener.
        setOnClickListener {
            getToggle().isChecked = getToggle().isChecked.not()
        }
    }

    private fun getPropertyView(): PropertyView {
        return this.findViewById(ViewIds.propertyView)
    }

    private fun getToggle(): SwitchCompat {
        return this.findViewById(ViewIds.toggle)
    }

    fun isChecked2(): Boolean {
        return getToggle().isChecked
    }

    fun setChecked(value: Boolean) {
        getToggle().isChecked = value
    }

    /**
     * Propagates enabled state so the toggle and the text row match the frame.
     */
    override fun setEnabled(value: Boolean) {
        super.setEnabled(value)
        getToggle().isEnabled = value
        getPropertyView().isEnabled = value
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        getToggle().setOnCheckedChangeListener(listener)
    }

    fun setSummary(text: CharSequence?) {
        getPropertyView().setSummary(text)
        // Null text both clears and hides the summary; any non-null text, even empty, shows it.
        ViewUtils.setVisible(getPropertyView().getSummary(), text != null)
    }

    fun setText(text: CharSequence?) {
        getPropertyView().setTitle(text)
    }
}
