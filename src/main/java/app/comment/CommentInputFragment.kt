/*
 * Runs a comment input bar: an EditText and a send button that post trimmed text through
 * CommentsViewModel, showing and hiding the soft keyboard as needed. setupViews connects the
 * SignInViewModel callbacks to the comments view model, and the comments view model's callbacks
 * back to the input, so sign-in, request status and loading state switch the editor and button on
 * and off. onCreate must run before setupViews because it obtains both view models.
 * onActivityResult and onDestroyView then pass results to those view models and detach from them.
 */
package app.comment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.android.BooleanUtils
import app.base2.AppServices
import di.LoadStatus
import app.loader.CommentsViewModel
import app.loader.SignInViewModel
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import app.thumbnail2.ViewIds
import app.ui.AnimationHelper

// Comment input panel; wires sign-in and posting to the comments view model
class CommentInputFragment : Fragment() {

   companion object

   private lateinit var viewModel: CommentsViewModel
   private lateinit var signInViewModel: SignInViewModel
   private lateinit var rootView: View
   private lateinit var avatarView: ImageView
   private lateinit var editor: EditText
   private lateinit var sendButton: View

   /**
    * Holds the last state given to setInputEnabled.
    */
   private var editorEnabled = true

   /**
    * A null value is ignored, so the input keeps its current state.
    */
   private val enabledObserver = ObjectEventListener<Boolean?> { enabled ->
      if (enabled != null) {
         setInputEnabled(enabled)
      }
   }

   private fun hideKeyboard() {
      val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.hideSoftInputFromWindow(editor.windowToken, 0)
   }

   /**
    * If the editor is hidden, the first press only reveals it with an animation. The button is
    * disabled while the editor is collapsed, and once it expands the button is enabled and the
    * editor gets focus and the keyboard. A press while the editor is visible posts the text.
    */
   private fun handleSend() {
      if (editor.visibility == View.GONE) {
         with(AnimationHelper(editor)) {
            onCollapsed.listen { sendButton.isEnabled = false }
            onExpanded.listen {
               sendButton.isEnabled = true
               focusEditor()
            }
            show()
         }
         return
      } else {
         submitComment()
      }
   }

   private fun submitComment() {
      // Surrounding whitespace is dropped and blank input is ignored. For example, "  hi " posts
      // "hi", while "   " posts nothing and leaves the keyboard open.
      val message = editor.text.trim().toString()
      if (message.length > 0) {
         hideKeyboard()
         viewModel.postMessage(message)
      }
   }

   private fun focusEditor() {
      editor.requestFocus()
      showKeyboard()
      // The IME Send key posts just like the button. Returning false leaves the action unconsumed,
      // so default handling still runs.
      editor.setOnEditorActionListener { _, actionId, _ ->
         if (actionId == EditorInfo.IME_ACTION_SEND) {
            submitComment()
         }
         false
      }
   }

   private fun showKeyboard() {
      val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.showSoftInput(editor, 0)
   }

   fun setupViews(fragmentView: View) {
      rootView = fragmentView
      avatarView = rootView.findViewById(ViewIds.avatar)

      // Without an attached activity nothing below is wired, including the send button and the
      // editor.
      val activity = this.activity ?: return

      // Sign-in events feed the comments view model: a non-null token completes sign-in, sign-out
      // clears it, and loading disables the input.
      signInViewModel.run {
         signInClient = AppServices.signInClientAccess.createController(activity)
         errorListener = { error, duration -> Toast.makeText(activity, error, duration).show() }
         loadingListener = { isLoading -> setInputEnabled(!isLoading) }
         tokenListener = { token -> token?.let { viewModel.onSignInSuccess(it) } }
         signOutCallback = { viewModel.clearSignIn() }
         signInLauncher = { intent, requestCode -> startActivityForResult(intent, requestCode) }
      }

      viewModel.run {
         onSignInRequired = { signInViewModel.startSignIn() }
         onCancelSignIn = { signInViewModel.signOut() }
         onShowMessage = { message -> Toast.makeText(activity, message.text, BooleanUtils.toInt(message.isLong)).show() }
         // On ERROR the editor is re-enabled with its text kept for another try. PROGRESS locks
         // the editor, and any other status clears the text and the focus.
         onRequestState = { requestState ->
            when(requestState) {

               LoadStatus.ERROR -> editor.isEnabled = true
               LoadStatus.PROGRESS -> editor.isEnabled = false

               else -> {
                  editor.isEnabled = true
                  editor.text.clear()
                  editor.clearFocus()
               }
            }
         }
         isLoading.addListener(enabledObserver)
      }

      sendButton = rootView.findViewById(ViewIds.send)
      sendButton.setOnClickListener {
         handleSend()
      }
      // The button starts disabled, and the watcher below enables it only while the trimmed text
      // is non-empty.
      sendButton.isEnabled = false

      editor = rootView.findViewById(ViewIds.editor)
      editor.hint = Strings.localize("Add a comment")
      editor.addTextChangedListener(object : TextWatcher {
         override fun afterTextChanged(editable: Editable?) {
         }

         override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
         }

         override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            if (sequence == null) return
            sendButton.isEnabled = sequence.trim().length > 0
         }
      })
   }

   fun setInputEnabled(isEnabled: Boolean) {
      // Send is enabled only if input is allowed and the text is not blank. For example, enabling
      // the input while it holds "  " keeps the button disabled.
      val isReady = isEnabled && editor.text.trim().isNotEmpty()
      sendButton.isEnabled = isReady
      editor.isEnabled = isEnabled
      editorEnabled = isEnabled
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      with(signInViewModel) {
         // The sign-in view model sees the result first; if it reports the result as handled, the
         // superclass never receives it.
         if (handleActivityResult(requestCode, resultCode, data)) return
      }

      super.onActivityResult(requestCode, resultCode, data)
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      val activity = requireActivity()
      // Comment state is shared with the parent fragment, and requireParentFragment throws if
      // there is none. Sign-in state is shared across the activity.
      viewModel = ViewModelProvider(requireParentFragment())
          .get(CommentsViewModel::class.java)
      signInViewModel = ViewModelProvider(activity)
          .get(SignInViewModel::class.java)
   }

   override fun onDestroyView() {
      // Cancels any pending token request and removes the loading listener, so neither calls back
      // into views that are being torn down.
      signInViewModel.run {
         cancelTokenRequest()
      }

      viewModel.run {
         isLoading.removeListener(enabledObserver)
      }
      super.onDestroyView()
   }
}
