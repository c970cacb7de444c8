/*
 * Edit text that offers the release of the back key, with the current text, to a listener before
 * the input method gets it; the listener can consume it.
 */
package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class EditTextWithBackListener(
    context: Context,
    attrs: AttributeSet?,
) : AppCompatEditText(context, attrs) {

    abstract class ImeBackListener {
        abstract fun onImeBack(ctrl: EditTextWithBackListener, text: String): Boolean
    }

    private var backListener : ImeBackListener? = null

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // Only a true result consumes the event; a null listener or false falls through to
            // dispatchKeyEvent.
            if (backListener?.onImeBack(this, text.toString()) == true) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    fun setOnEditTextImeBackListener(listener: ImeBackListener?) {
        backListener = listener
    }
}
