/*
 * Goes back on click through a weakly held activity, so the listener does not keep the activity
 * alive.
 */
package menu

import android.app.Activity
import android.view.View
import java.lang.ref.WeakReference

class BackClickListener(activity: Activity) : View.OnClickListener {
    private val activityRef: WeakReference<Activity> = WeakReference(activity)

    override fun onClick(v: View) {
        val activity = this.activityRef.get() ?: return
        activity.onBackPressed()
    }
}
