/*
 * Binds the error footer: it hides the progress and message views, labels the retry button through
 * Strings.translate and forwards taps to the optional RetryListener. With a null listener, taps do
 * nothing.
 */
package app.cover

import android.view.View
import android.widget.Button
import app.thumbnail2.ViewIds
import i18n.Strings
import views.ViewUtils

class ErrorViewHolder(itemView: View, private val retryListener: RetryListener?) :
    FooterViewHolder(itemView) {

    override fun bind() {
        var view = itemView.findViewById<View>(ViewIds.progressView)
        ViewUtils.setVisible(view, false)
        view = itemView.findViewById<View>(ViewIds.messageView)
        ViewUtils.setVisible(view, false)
        val button = itemView.findViewById<Button>(ViewIds.retryButton)
        button.text = Strings.translate("Retry")
        button.setOnClickListener { onRetryClick(it) }
    }

    private fun onRetryClick(view: View) {
        retryListener?.onRetry()
    }

    fun interface RetryListener {
        fun onRetry()
    }
}
