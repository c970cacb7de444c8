package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import i18n.Strings
import rs.lib.mp.task.Task2

/**
 * What the share actions need of the screen that shares: a progress dialog while the share is
 * prepared, and the system share sheet for the intent that comes out of it.
 */
class ShareHelper(private val activity: Activity) {
    private var progressDialog: AlertDialog? = null

    fun showProgress() {
        if (progressDialog != null) return
        val dialog = AlertDialog.Builder(activity)
            .setMessage(Strings.translate("Please wait..."))
            .setCancelable(false)
            .create()
        dialog.show()
        progressDialog = dialog
    }

    /** Also fine when no dialog is shown. */
    fun hideProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /** Lets the user pick where the intent goes. */
    fun startShare(intent: Intent) {
        activity.startActivity(Intent.createChooser(intent, null))
    }

    class ShareOperation {
        /** A share step whose work ends on the main thread, where done() is called. */
        abstract class ShareTask : Task2()
    }

    /** A step that ends once a bitmap of the screen is ready. */
    abstract class BitmapTask : Task2() {
        var bitmap: Bitmap? = null
            private set

        fun onBitmapReady(bitmap: Bitmap) {
            this.bitmap = bitmap
            done()
        }
    }
}
