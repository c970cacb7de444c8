/*
 * Runs a reply overlay: bind wires listeners on an existing view group and subscribes to load
 * status from a CommentsViewModel obtained through the parent fragment, showInput opens the panel
 * and keyboard for a target message, and the send button passes the trimmed text and that target
 * to replyTo. Status changes toggle the progress view, send button and input, close the panel on
 * success and toast on error. Because binding is lateinit, bind must run before any other member
 * that reads it. The visibility listener receives false when the panel opens and true when it
 * closes.
 */
package app.comment

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.loader.CommentsViewModel
import app.loader.LogMessage
import i18n.Strings
import di.LoadStatus
import androidx.core.view.isVisible
import yo.ui.view.EditTextWithBackListener

class CommentFragment : Fragment() {
    private var viewModel: CommentsViewModel? = null
    private var target: LogMessage? = null
    private lateinit var binding: CommentBinding
    private var visibilityListener: ((Boolean) -> Unit)? = null
    private var showing = false

    /**
     * Returning true consumes the back event: during a request it is swallowed with no change, and
     * while the panel is visible the panel is closed; otherwise false lets the caller handle it.
     */
    private fun onBackPressed(): Boolean {
        if (binding.progress.isVisible) {
            return true
        }
        if (binding.panel.visibility == View.VISIBLE) {
            hideInput()
            return true
        }
        return false
    }

    // Dims the backdrop while the input has focus or a request is in progress
    private fun onFocusChanged(view: View, hasFocus: Boolean) {
        // The touch listener is attached only on the dimming path and is not removed anywhere
        // here, so once attached, later backdrop touches keep routing to onBackPressed.
        var color = Color.parseColor("#00000000")
        if (hasFocus || binding.progress.isVisible) {
            color = Color.parseColor("#66000000")
            binding.backdrop.setOnTouchListener(this::onBackTouched)
        }
        binding.backdrop.setBackgroundColor(color)
    }

    /**
     * Backdrop touches act like back; the touch is consumed only when onBackPressed returns true.
     */
    private fun onBackTouched(view: View, event: MotionEvent): Boolean {
        return onBackPressed()
    }

    private fun onSubmitClicked(view: View) {
        val text = binding.input.text?.trim().toString()
        // checkNotNull throws IllegalStateException if showInput has not set a non-null target.
        viewModel?.replyTo(text, checkNotNull(target))
    }

    /**
     * Reverses showInput: drops focus, hides the keyboard through the input's window token, hides
     * the panel, clears the dim and reports true to the listener.
     */
    fun hideInput() {
        binding.input.clearFocus()
        val imm = binding.input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.input.windowToken, 0)
        binding.panel.visibility = View.GONE
        binding.backdrop.setBackgroundColor(Color.parseColor("#00000000"))
        showing = false
        visibilityListener?.invoke(true)
    }

    fun bind(view: ViewGroup) {
        val activity = requireActivity()
        val parentFragment = requireParentFragment()
        // Keyed to the parent fragment, so this returns that owner's CommentsViewModel instance
        // rather than one owned by this fragment.
        viewModel = ViewModelProvider(parentFragment).get(CommentsViewModel::class.java)?.also {
            it.onLoadingChanged = { status: LoadStatus ->
                val isProgress = status == LoadStatus.PROGRESS
                binding.progress.isVisible = isProgress
                binding.sendButton.isVisible = !isProgress
                binding.input.setEnabled(!isProgress)
                if (status == LoadStatus.SUCCESS) {
                    hideInput()
                }
                if (status == LoadStatus.ERROR) {
                    Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show()
                }
            }
        }

        binding = CommentBinding(view).also {
            it.input.setOnFocusChangeListener(this::onFocusChanged)
            it.input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    s?.let { text ->
                        val empty = text.trim().length == 0
                        binding.sendButton.isEnabled = !empty
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            })
            it.input.setOnEditTextImeBackListener(object : EditTextWithBackListener.ImeBackListener() {
                // Closing the panel here keeps panel state in step when the keyboard is dismissed
                // with back.
                override fun onImeBack(editView: EditTextWithBackListener, text: String): Boolean {
                    hideInput()
                    return false
                }
            })
            it.sendButton.setOnClickListener(this::onSubmitClicked)

            // This initial check uses the untrimmed length, so existing whitespace-only text
            // enables sending until the watcher next runs.
            val inputAvailable = it.input.getText()?.let { text -> text.length > 0 } ?: false
            it.sendButton.isEnabled = inputAvailable
        }
    }

    val isInputVisible: Boolean
        get() = binding.panel.isVisible

    fun setVisibilityListener(listener: ((Boolean) -> Unit)?) {
        visibilityListener = listener
    }

    fun showInput(
        target: LogMessage?,
        title: String?
    ) {
        val context = requireContext()
        this.target = target
        // A null or empty title hides both the title and the footer.
        val hasTitle = title != null && title.length > 0
        binding.titleView.isVisible = hasTitle
        binding.footer.isVisible = hasTitle
        if (hasTitle) {
            binding.titleView.setText(title)
        }

        binding.panel.visibility = View.VISIBLE
        // Clearing the text fires the watcher with an empty string, which disables the send button
        // for the new reply.
        binding.input.setText("")
        binding.input.requestFocus()
        binding.input.setHint(Strings.translate("Add a comment"))
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.input, InputMethodManager.SHOW_IMPLICIT)
        showing = true
        visibilityListener?.invoke(false)
    }

    override fun onDestroyView() {
        // Detaches the status callback so later changes from the view model no longer reach this
        // destroyed view's bindings.
        viewModel?.onLoadingChanged = null
        visibilityListener = null
        super.onDestroyView()
    }

    companion object
}
