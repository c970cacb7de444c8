package app.debug

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.activity.MenuItem2

/**
 * The rows of the surprise list: each item's emoji and title, bold when highlighted, with its
 * badge (or a dot when the item only asks for a badge) after the title. The list is read live, so
 * notifyDataSetChanged shows a changed list.
 */
class SurpriseMenuAdapter(private val context: Context, private val items: List<MenuItem2>) : BaseAdapter() {

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): MenuItem2 = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? TextView
            ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        val item = getItem(position)
        val text = StringBuilder()
        item.emoji?.let { text.append(it).append(' ') }
        text.append(item.title ?: "")
        val badge = item.badge
        if (badge != null) {
            text.append("  ").append(badge)
        } else if (item.showBadge) {
            text.append("  \u2022")
        }
        view.text = text
        view.setTypeface(null, if (item.highlighted) Typeface.BOLD else Typeface.NORMAL)
        return view
    }
}
