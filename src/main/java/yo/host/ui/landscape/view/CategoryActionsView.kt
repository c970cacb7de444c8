/*
 * A frame layout inflates a row of category buttons and shows restore and add actions for a bound
 * CategoryViewItem. Their clicks go to the ItemActionsListener passed to bind. bind must run
 * before updateButtonVisibility, since item is lateinit. Detaching from the window clears the
 * listener and callback.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.resources2.IconIds
import com.google.android.material.button.MaterialButton
import cards.ItemActionsListener as BaseViewHolder
import app.pritavan.CategoryViewItem
import app.thumbnail2.DrawableIds
import app.thumbnail2.LayoutIds
import app.thumbnail2.ViewIds
import i18n.Strings
import views.ViewUtils

class CategoryActionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private var categoryIndex: Int = -1
    private lateinit var item: CategoryViewItem
    var listener: (() -> Unit)? = null
    private var callback: BaseViewHolder? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(LayoutIds.categoryActions, this, true)
    }

    /**
     * The buttons are looked up by id on every access rather than cached, so they still resolve
     * after reset replaces the inflated children.
     */
    private val find: MaterialButton
        get() = findViewById(ViewIds.find)

    private val add: MaterialButton
        get() = findViewById(ViewIds.add)

    val edit: MaterialButton
        get() = findViewById(ViewIds.edit)

    private val categoryButtonsDivider: View?
        get() = findViewById(ViewIds.categoryButtonsDivider)

    /**
     * When restore is hidden, find becomes INVISIBLE if add is shown, so it keeps its space in the
     * row, and GONE otherwise. For example, showRestore=false with showAdd=true gives find
     * INVISIBLE and add visible.
     */
    private fun updateButtonVisibility() {
        val showRestore = item.showRestore
        val showAdd = item.showAdd
        val restoreVisibility = if (showAdd) View.INVISIBLE else View.GONE
        find.visibility = if (showRestore) View.VISIBLE else restoreVisibility
        ViewUtils.setVisible(add, showAdd)
    }

    fun bind(index: Int, categoryItem: CategoryViewItem, callback: BaseViewHolder) {
        this.categoryIndex = index
        this.item = categoryItem
        this.callback = callback
        // The divider is hidden first so a reused view does not keep it from an earlier bind. It
        // is shown again below only when both actions are on.
        categoryButtonsDivider?.visibility = View.GONE
        updateButtonVisibility()
        // The find button carries the restore label and icon, and its click calls the callback's
        // onEditClick.
        find.setOnClickListener { onFindClicked(callback, it) }
        find.text = Strings.localize("Restore") + "..."
        find.icon = ContextCompat.getDrawable(context, IconIds.restore)
        add.setOnClickListener { onAddClicked(callback, it) }
        add.text = Strings.localize("Add") + "..."
        add.icon = ContextCompat.getDrawable(context, DrawableIds.add)
        if (categoryItem.showAdd && categoryItem.showRestore) {
            categoryButtonsDivider?.visibility = View.VISIBLE
        }
    }

    private fun onFindClicked(callback: BaseViewHolder, view: View) {
        callback.onEditClick()
    }

    private fun onAddClicked(callback: BaseViewHolder, view: View) {
        callback.onAddClick()
    }

    fun clear() {
        listener = null
        callback = null
    }

    /**
     * The fresh children have no labels, icons or listeners, so bind has to be called again after
     * reset.
     */
    fun reset() {
        removeAllViews()
        inflateLayout()
    }

    /**
     * clear runs before the superclass detach, so the listener and callback references are
     * released when the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        clear()
        super.onDetachedFromWindow()
    }
}
