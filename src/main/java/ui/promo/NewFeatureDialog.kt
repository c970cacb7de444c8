/*
 * Builds and shows an AlertDialog from a custom layout whose texts, checkbox and image come from
 * properties inherited from BaseDialog. refresh inflates the layout, binds those values, wires the
 * listeners, records startTime and shows the dialog. It keeps the dialog so onFinish can cancel it
 * later. The button and the image both confirm and dismiss. A cancel or dismiss that occurs while
 * finished is false calls onDismiss or cancel respectively. Toggling the checkbox copies its state
 * into cancelable.
 */
package ui.promo

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import app.core.Clock
import app.flags.AppBuildInfo

import com.squareup.picasso.Picasso

import promo.BaseDialog

import yo.app.R
import yo.lib.mp.model.ui.AndroidImages

class NewFeatureDialog(
    private val context: Context
) : BaseDialog() {

    private var layoutId: Int = R.layout.new_feature_dialog_layout
    /**
     * Null until refresh runs. refresh sets it and onFinish reads it.
     */
    private var dialog: Dialog? = null

    /**
     * Only the checkbox state is used; button and z are ignored.
     */
    private fun onCheckboxChanged(checkBox: CheckBox, button: CompoundButton, z: Boolean) {
        cancelable = checkBox.isChecked
    }

    /**
     * confirm runs before dismiss, and onDismissed calls cancel only if finished is still false
     * afterwards.
     */
    private fun onButtonClicked(dialog: Dialog, view: View) {
        confirm()
        dialog.dismiss()
    }

    private fun onImageClicked(dialog: Dialog, view: View) {
        confirm()
        dialog.dismiss()
    }

    /**
     * Runs when the dialog is cancelled, for example by the back key, since the builder is
     * cancelable. The dismiss listener runs after it.
     */
    private fun onCancel(di: DialogInterface) {
        if (!finished) {
            onDismiss?.invoke()
        }
    }

    private fun onDismissed(di: DialogInterface) {
        if (!finished) {
            cancel()
        }
    }

    override fun refresh() {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(layoutId, null)

        val caption = dialogView.findViewById<TextView>(R.id.caption)
        // caption, description and summary are optional in the layout. When they are present, each
        // is hidden if its text is null.
        if (caption != null) {
            caption.text = title
            caption.visibility = if (title != null) View.VISIBLE else View.GONE
        }

        // This local shadows the inherited title property, so from here on title means the view.
        // The view is required and has no null check.
        val title = dialogView.findViewById<TextView>(R.id.title)
        title.text = message

        val description = dialogView.findViewById<TextView>(R.id.description)
        if (description != null) {
            description.text = positiveLabel
            description.visibility = if (positiveLabel != null) View.VISIBLE else View.GONE
        }

        val summary = dialogView.findViewById<TextView>(R.id.summary)
        if (summary != null) {
            summary.text = negativeLabel
            summary.visibility = if (negativeLabel != null) View.VISIBLE else View.GONE
        }

        // The cast throws if the layout has no alert_checkbox.
        val checkBox = dialogView.findViewById<View>(R.id.alert_checkbox) as CheckBox
        checkBox.visibility = if (visible) View.VISIBLE else View.GONE
        checkBox.isChecked = cancelable
        checkBox.text = placeholder
        // The listener is attached after isChecked is set, so the initial assignment does not
        // write back into cancelable.
        checkBox.setOnCheckedChangeListener { button, z ->
            onCheckboxChanged(checkBox, button, z)
        }

        builder.setView(dialogView)
        builder.setCancelable(true)
        // The dialog is created before the button and image listeners, so their lambdas can
        // capture it and dismiss it.
        val dialog = builder.create()

        val validateButton = dialogView.findViewById<Button>(R.id.button)
        validateButton.text = okText
        validateButton.setOnClickListener {
            onButtonClicked(dialog, it)
        }

        val imageView = dialogView.findViewById<ImageView>(R.id.image)
        // Local copy so the nullable property can be smart-cast.
        val storeUrl = storeUrl
        if (storeUrl != null) {
            val i = AndroidImages.get(storeUrl)
            var d = ResourcesCompat.getDrawable(context.resources, i, null)
            imageView.setImageDrawable(d)
        }

        // When a language code resolves, a remote image such as base "x" and code "de" →
        // "x/de.jpg" replaces the local drawable, which then serves as the loading placeholder.
        val languageCode = resolveLanguage()
        if (languageCode != null) {
            val url = deviceLanguage + "/" + languageCode + ".jpg"
            val creator = Picasso.get().load(url).fit()
            val placeholderUrl = storeUrl
            if (placeholderUrl != null) creator.placeholder(AndroidImages.get(placeholderUrl))
            creator.into(imageView)
        }

        val isPortrait = context.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
        // The image is hidden only in landscape on compact layouts.
        imageView.visibility = if (isPortrait || !AppBuildInfo.isCompactLayout()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        imageView.setOnClickListener {
             onImageClicked(dialog, it)
        }

        // Both listeners are set before show so no cancel or dismiss can be missed.
        dialog.setOnCancelListener { di -> onCancel(di) }
        dialog.setOnDismissListener { di -> onDismissed(di) }
        
        this.dialog = dialog
        
        // startTime is set just before the dialog becomes visible.
        startTime = Clock.now()
        dialog.show()
    }

    override fun onFinish() {
        val d = dialog
        if (d != null) {
            // The show listener is cleared first. The dialog is cancelled only if it is showing,
            // which fires the cancel and dismiss listeners set in refresh.
            d.setOnShowListener(null as android.content.DialogInterface.OnShowListener?)
            if (d.isShowing()) {
                d.cancel()
            }
        }
    }
}
