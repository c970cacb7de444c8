/*
 * Dialog fragment that builds its real dialog only once the host is ready. Otherwise
 * onCreateDialog returns the default dialog, and onStart dismisses it. A detached fragment counts
 * as not ready. Any host other than BaseHostActivity counts as ready.
 */
package app.activity

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import v4.Logger

abstract class ReadyDialogFragment : DialogFragment() {
    private val tag = javaClass.getSimpleName()

    private fun isReady(): Boolean {
        val activity = getActivity() ?: return false
        if (activity !is BaseHostActivity) {
            return true
        }
        return activity.isAsyncReady()
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val isReady = isReady()
        Logger.info(tag, "onCreateDialog: ready=" + isReady)
        if (!isReady) {
            return super.onCreateDialog(bundle)
        }

        return createDialog(bundle)
    }

    protected abstract fun createDialog(bundle: Bundle?): Dialog

    override fun onStart() {
        super.onStart()
        if (!isReady()) {
            dismiss()
        }
    }
}
