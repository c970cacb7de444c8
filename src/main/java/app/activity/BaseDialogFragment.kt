package app.activity

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A dialog fragment whose subclasses build their dialog in [doCreateDialog].
 */
abstract class BaseDialogFragment : DialogFragment() {

    protected abstract fun doCreateDialog(savedInstanceState: Bundle?): Dialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return doCreateDialog(savedInstanceState)
    }
}
