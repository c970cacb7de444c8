/*
 * Shows or hides the attribution block for a weather alert provider on an activity, and fills it
 * in only when the provider id is "gidromet". The container's visibility is set before the null
 * check, so a null provider still hides the block. For the matching provider, the logo, provider
 * name text and a scheme-less URL are written into views looked up by id on the activity.
 */
package app.ui2

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import i18n.Strings
import net.UrlUtils
import views.ViewUtils
import yo.lib.mp.model.ui.AndroidImages
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import yo.app.R

object AlertProviderBinder {
    fun bindProviderInfo(activity: Activity, provider: WeatherAlertReport.Provider?) {
        // True only for a non-null provider whose id equals "gidromet". A null provider yields
        // false through the safe call.
        val forecaProvider = provider?.id == "gidromet"
        val containerView = activity.findViewById<View>(R.id.gidrometContainer)
        containerView.visibility = if (forecaProvider) View.VISIBLE else View.GONE
        if (provider == null) return

        if (forecaProvider) {
            val sourceLabel = activity.findViewById<TextView>(R.id.sourceLabel)
            sourceLabel.text = Strings.localize("Source")
            // The label gets its localized text but stays hidden.
            sourceLabel.visibility = View.GONE
            val logoView = activity.findViewById<ImageView>(R.id.logoView)
            logoView.setImageDrawable(ViewUtils.getDrawable(logoView, AndroidImages.get("gidromet_logo")))
            val provider1 = activity.findViewById<TextView>(R.id.providerNameView)
            provider1.text = provider.name
            provider1.text = "По сведению Гидрометцентра России"
            val urlView = activity.findViewById<TextView>(R.id.urlView)
            // The URL row is hidden when the url is null. Otherwise it shows the url after
            // UrlUtils.stripScheme.
            urlView.visibility = if (provider.url == null) View.GONE else View.VISIBLE
            provider.url?.let {
                val url = UrlUtils.stripScheme(it)
                urlView.text = url
            }
        }
    }

}
