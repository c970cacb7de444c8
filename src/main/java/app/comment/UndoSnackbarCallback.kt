/*
 * When the undo snackbar is dismissed for any reason, flags the comment through the fragment's
 * view model unless the fragment's pendingUndo is set.
 */
package app.comment

import app.loader.LogMessage
import v4.Logger
import com.google.android.material.snackbar.Snackbar

class UndoSnackbarCallback internal constructor(
    private val position: Int,
    private val fragment: CommentsFragment,
    private val comment: LogMessage
) : Snackbar.Callback() {
   override fun onDismissed(snackbar: Snackbar?, event: Int) {
      Logger.log("CommentsFragment", "snackbar: dismissed, pos=$position, cancelled=${fragment.pendingUndo}")
      if (!fragment.pendingUndo) {
         fragment.viewModel.flagComment(comment)
      }
   }
}
