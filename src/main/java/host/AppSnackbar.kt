package host

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

/**
 * A short message at the bottom of the main window: the text, how long it stays (ms), and a
 * callback run once it has gone (timed out, swiped away or replaced).
 */
class AppSnackbar(private val activity: Activity) {
    private var text = ""
    private var durationMs = 2750
    private var finishCallback: (() -> Unit)? = null

    fun setText(value: String) {
        text = value
    }

    fun setDuration(ms: Int) {
        durationMs = ms
    }

    fun onFinish(callback: () -> Unit) {
        finishCallback = callback
    }

    fun show() {
        activity.runOnUiThread {
            val root = activity.findViewById<View>(android.R.id.content)
            val bar = Snackbar.make(root, text, durationMs)
            bar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    finishCallback?.invoke()
                }
            })
            bar.show()
        }
    }
}
