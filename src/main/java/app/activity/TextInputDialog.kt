package app.activity

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.FrameLayout

/**
 * A dialog with one text field. OK hands the text to [onConfirm] and [onOk]; Cancel runs
 * [onCancel]; closing it in any way runs [onDismiss].
 */
class TextInputDialog(private val activity: Activity) {
    var onConfirm: ((String) -> Unit)? = null
    var onOk: ((String) -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    var onDismiss: (() -> Unit)? = null

    /** Builds the dialog: [title], the field's [hint], its [initialValue] and at most [maxLines] lines. */
    fun create(title: String, hint: String, initialValue: String?, maxLines: Int): AlertDialog {
        val input = EditText(activity)
        input.hint = hint
        input.maxLines = maxLines.coerceAtLeast(1)
        input.isSingleLine = maxLines <= 1
        input.setText(initialValue ?: "")
        input.setSelection(input.text.length)
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val frame = FrameLayout(activity)
        frame.setPadding(pad, pad / 2, pad, 0)
        frame.addView(input)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(frame)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val text = input.text.toString()
                onConfirm?.invoke(text)
                onOk?.invoke(text)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel?.invoke() }
            .create()
        dialog.setOnDismissListener { onDismiss?.invoke() }
        return dialog
    }
}
