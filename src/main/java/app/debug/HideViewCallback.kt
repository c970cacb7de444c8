/*
 * Callback that hides its view and removes it from layout, whatever value it receives.
 */
package app.debug

import android.view.View

internal class HideViewCallback(private val view: View) : (Any?) -> Unit {
  override fun invoke(value: Any?) {
    hideView(value)
  }

  fun hideView(value: Any?) {
    view.visibility = View.GONE
  }
}
