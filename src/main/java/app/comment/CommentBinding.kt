/*
 * Looks up each view of the comment panel under the given root every time a property is read, so
 * no view reference is held and each read reflects the current hierarchy.
 */
package app.comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.common.CommonViewIds
import app.thumbnail2.ViewIds
import yo.ui.view.EditTextWithBackListener

internal class CommentBinding(private val root: ViewGroup) {
    val sendButton: View
        get() = root.findViewById(ViewIds.send_button)
    val footer: View
        get() = root.findViewById(ViewIds.comment_footer)
    val input: EditTextWithBackListener
        get() = root.findViewById(ViewIds.comment_edit)
    val backdrop: View
        get() = root.findViewById(ViewIds.comment_backdrop)
    val panel: View
        get() = root.findViewById(ViewIds.comment_panel)
    /**
     * Unlike the other views, the progress id comes from the shared CommonViewIds holder.
     */
    val progress: View
        get() = root.findViewById(CommonViewIds.progress)
    val titleView: TextView
        get() = root.findViewById(ViewIds.title_label)

    companion object
}
