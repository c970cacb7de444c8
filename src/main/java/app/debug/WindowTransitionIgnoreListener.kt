/*
 * Activity result listener that receives a result and does nothing with it. invoke and
 * ignoreTransition behave the same.
 */
package app.debug

import app.activity.ActivityResultController.ActivityResult

internal object WindowTransitionIgnoreListener : (ActivityResult) -> Unit {
  override fun invoke(b: ActivityResult) {
    ignoreTransition(b)
  }

  fun ignoreTransition(b: ActivityResult) {
    /* empty lambda */
  }
}
