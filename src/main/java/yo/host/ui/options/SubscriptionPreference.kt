/*
 * Binds a custom preference row that advertises the paid features, with a translated title and
 * summary. When the license manager's billing model reports the app as unlocked for people and not
 * under an unlimited subscription, both texts are replaced with fixed literal strings.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import i18n.Strings

import yo.app.R
import yo.lib.mp.model.YoModel

class SubscriptionPreference : Preference {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private lateinit var title: TextView
    private lateinit var summary: TextView

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView
        title = view.findViewById<View>(R.id.title) as TextView
        title.text = Strings.translate("Remove limitations")
        summary = view.findViewById<View>(R.id.summary) as TextView
        summary.text = Strings.translate(
            Strings.translate("No ads") + ". " +
                    Strings.translate("All landscapes available") + "."
        )

        // checkNotNull throws IllegalStateException if billingModel is null at bind time. The
        // texts are rebuilt on every bind, so the row shows the billing state as of the latest
        // bind.
        val billingModel = checkNotNull(YoModel.licenseManager.billingModel)
        if (billingModel.isUnlockedForPeople && !billingModel.isUnlimitedSubscribed) {
            title.text = "Временно разблокировано"
            summary.text = "Пока не вернется возможность оплаты"
        }
    }
}
