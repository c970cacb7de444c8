package browser

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.core.Log2
import i18n.Strings

/** Opens a web page or other link in the app the system picks for it (the browser for http). */
object UriOpener {
    @JvmStatic
    fun open(activity: Activity, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log2.log("UriOpener", "no app to open $uri")
            Toast.makeText(activity, Strings.get("Error"), Toast.LENGTH_SHORT).show()
        }
    }
}
