/*
 * Activity result listener that receives a result and does nothing with it. invoke and
 * ignoreTransitionEvent behave the same.
 */
package app.debug

import app.activity.ActivityResultController.ActivityResult

internal object WindowTransitionNoopListener : (ActivityResult) -> Unit {
  override fun invoke(b: ActivityResult) {
    ignoreTransitionEvent(b)
  }

  fun ignoreTransitionEvent(b: ActivityResult) {
    /* empty lambda */
  }
}
