/*
 * Draws the header of each category row on the leanback browse screen. It inflates the header
 * layout, puts the row's header name into its title text, and fades the header between half and
 * full opacity as its selection level changes.
 */
package app.landscape.organizer

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import yo.app.R

class CategoryPresenter : RowHeaderPresenter() {
    private val unfocusedAlpha = 0.5f

    override fun onCreateViewHolder(parent: ViewGroup?): RowHeaderPresenter.ViewHolder {
        val context = parent?.context ?: error("Required value was null.")
        val layoutInflater = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ?: error("Required value was null.")) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.tv_organizer_category_layout, parent, false)
        view.alpha = unfocusedAlpha
        view.isFocusable = true
        return RowHeaderPresenter.ViewHolder(view)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        val itemViewHolder = viewHolder?.view ?: return
        val title = itemViewHolder.findViewById<TextView>(R.id.title)
        // The item must be a ListRow, as populateItems in PritaVanFragment2 builds; any other item
        // throws a ClassCastException.
        title.text = (item as ListRow).headerItem.name
    }

    override fun onSelectLevelChanged(viewHolder: RowHeaderPresenter.ViewHolder?) {
        viewHolder ?: return
        // The fade is linear: select level 0 gives 0.5, 0.5 gives 0.75 and 1 gives 1.0.
        viewHolder.view.alpha = unfocusedAlpha + (viewHolder.selectLevel * (1f - unfocusedAlpha))
    }
}
