/*
 * Adapts a list of MenuItem2 entries to list rows, showing each item's title and description in
 * the row layout passed in.
 */
package app.location3

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import yo.app.R
import rs.lib.mp.ui.MenuItem2

class LocationListAdapter(context: Context, private val layoutResId: Int, objects: List<MenuItem2>) :
    ArrayAdapter<MenuItem2>(context, layoutResId, objects) {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertViewVar = convertView
        // A row is inflated only when no recycled view is given; a recycled row is reused and its
        // texts are overwritten.
        if (convertViewVar == null) {
            convertViewVar = inflater.inflate(layoutResId, parent, false)
        }
        // If there is no item at this position, the view comes back without its texts being set.
        val item = getItem(position) ?: return convertViewVar!!

        val tvTitle = convertViewVar!!.findViewById<TextView>(R.id.title)
        tvTitle.text = item.title

        val subtitle = item.description ?: ""
        val tvSubtitle = convertViewVar.findViewById<TextView>(R.id.subtitle)
        tvSubtitle.text = subtitle

        convertViewVar.tag = item

        return convertViewVar
    }
}
