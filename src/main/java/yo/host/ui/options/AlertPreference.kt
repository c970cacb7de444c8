/*
 * A preference row shows a text and a button, and a button click calls clickListener. Text set
 * before the row is bound is stored and applied in onBindViewHolder. Text set after binding also
 * updates the bound views directly.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import yo.app.R

class AlertPreference @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : Preference(context, attributeSet, 0) {

    /**
     * These placeholders show until setText or setButtonText is called.
     */
    private var text: CharSequence = "[Text]"
    private var buttonText: CharSequence = "[Button]"
    private var buttonView: TextView? = null
    private var titleView: TextView? = null
    var clickListener: (() -> Unit)? = null

    fun setText(value: CharSequence) {
        text = value
        titleView?.text = text
    }

    fun setButtonText(value: CharSequence) {
        buttonText = value
        buttonView?.text = buttonText
    }

    private fun onButtonClick(view: View) {
        clickListener?.invoke()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView
        val titleView = view.findViewById<TextView>(R.id.text)
        titleView.text = text
        this.titleView = titleView

        val buttonView = view.findViewById<TextView>(R.id.button)
        buttonView.text = buttonText
        buttonView.setOnClickListener { onButtonClick(it) }
        this.buttonView = buttonView
		// The row itself is made unclickable, so only the button reacts to taps.
		view.isClickable = false
	}
}
