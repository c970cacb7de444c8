package views

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.content.ContextCompat

/** Small helpers for views: visibility, the inflater of a view's context, drawables. */
object ViewUtils {

    /** Shows the view, or hides it without keeping its space (GONE). */
    @JvmStatic
    fun setVisible(view: View?, visible: Boolean) {
        view ?: return
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun setShown(view: View?, shown: Boolean) = setVisible(view, shown)

    @JvmStatic
    fun setVisibleOrGone(view: View?, visible: Boolean) = setVisible(view, visible)

    /** Shows the view, or hides it keeping its space (INVISIBLE). */
    @JvmStatic
    fun setVisibleOrInvisible(view: View?, visible: Boolean) {
        view ?: return
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    @JvmStatic
    fun isVisible(view: View?): Boolean = view != null && view.visibility == View.VISIBLE

    @JvmStatic
    fun getLayoutInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    @JvmStatic
    fun layoutInflater(view: View): LayoutInflater = getLayoutInflater(view)

    @JvmStatic
    fun inflater(view: View): LayoutInflater = getLayoutInflater(view)

    @JvmStatic
    fun getDrawable(view: View, resId: Int): Drawable? = ContextCompat.getDrawable(view.context, resId)

    /** Runs [action] once, on the view's next global layout. */
    @JvmStatic
    fun doOnGlobalLayout(view: View, action: () -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                action()
            }
        })
    }

    /** Runs [action] once, after the layout pass that this call asks the view for. */
    @JvmStatic
    fun postLayout(view: View, action: () -> Unit) {
        doOnGlobalLayout(view, action)
        view.requestLayout()
    }

    /** Sets the text view's typeface to bold or regular. */
    @JvmStatic
    fun setupTextView(textView: TextView, bold: Boolean) {
        textView.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}
