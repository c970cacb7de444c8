/*
 * Builds an AlertDialog that offers an unlock. The layout comes from a build flag, and the image,
 * text and button come from the caller. The image, when shown, and the unlock button both run the
 * action callback and then open the store. Dismissing runs the dismiss callback and then clears
 * both callbacks while closeOnDismiss holds. Callbacks are read at event time, so the setters work
 * before or after buildDialog.
 */
package store

import android.app.Activity
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.flags.AppBuildInfo
import yo.app.R
import v4.Logger
import v4.Trace
import app.widget3.setVisible

class UnlockDialog(private val activity: Activity, private val requestCode: Int) {
    /**
     * Both callbacks are nullable and are invoked with ?., so leaving them unset just skips them.
     */
    private var dismissCallback: (() -> Unit)? = null
    private var actionCallback: (() -> Unit)? = null
    private var closeOnDismiss: Boolean = true

    fun clearCallbacks() {
        dismissCallback = null
        actionCallback = null
    }

    fun buildDialog(
        title: CharSequence,
        message: CharSequence,
        buttonText: CharSequence,
        bitmap: Drawable? = null,
    ): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = LayoutInflater.from(activity)
        val buildInfo = app.flags.Flags
        // The thin-rail flag picks between two layouts, and both must contain the view ids looked
        // up below.
        val dialogLayoutId = if (buildInfo.useThinRail()) R.layout.dialog_unlock_thin_rail else R.layout.dialog_unlock_fat_rail
        val rootView = inflater.inflate(dialogLayoutId, null, false)

        val isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
        val imageView: ImageView = rootView.findViewById(R.id.image_view)
        // The image shows only with a drawable, and also needs portrait orientation or a screen
        // not flagged small. A landscape small screen hides it even when a drawable is given.
        imageView.setVisible(
            bitmap != null && (isPortrait || !buildInfo.isSmallScreen())
        )
        if (bitmap != null) {
            imageView.setImageDrawable(bitmap)
            imageView.setOnClickListener { clickedView ->
                Logger.log("UnlockDialog", "image clicked")
                // The action callback runs before the store is launched.
                actionCallback?.invoke()
                launchUnlock()
            }
        }

        val unlockButton: Button = rootView.findViewById(R.id.unlock_button)
        unlockButton.text = buttonText
        unlockButton.setOnClickListener { clickedView ->
            Logger.log("UnlockDialog", "unlock button clicked")
            actionCallback?.invoke()
            launchUnlock()
        }

        rootView.findViewById<TextView>(R.id.dialog_title).text = title
        rootView.findViewById<TextView>(R.id.unlock_description).text = message
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setOnDismissListener { di ->
            Logger.log("UnlockDialog", "dismiss")
            // The dismiss callback runs before the clear, so it fires once. After the clear, both
            // setters must be called again before the next dismiss or click.
            dismissCallback?.invoke()
            if (closeOnDismiss) {
                clearCallbacks()
            }
        }

        return dialog
    }

    fun setDismissCallback(callback: (() -> Unit)?) {
        dismissCallback = callback
    }

    fun setActionCallback(callback: (() -> Unit)?) {
        actionCallback = callback
    }

    private fun launchUnlock() {
        // With Trace enabled, the unlimited store page opens directly. Otherwise openStore runs
        // with group type 1 and this dialog's request code.
        if (Trace.isEnabled) {
            StoreNavigator.openUnlimitedStore(activity)
        } else {
            StoreNavigator.openStore(activity, 1, requestCode)
        }
    }

}
