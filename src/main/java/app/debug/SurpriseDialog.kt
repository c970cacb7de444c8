/*
 * Builds, without showing, an alert dialog that lists surprises from the given adapter under a
 * translated title.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import i18n.Strings
import yo.app.R

object SurpriseDialog {
    @JvmStatic
    fun showDialog(
        activity: Activity,
        adapter: SurpriseMenuAdapter,
        callback: (Int) -> Unit,
    ): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The parent is null because the view is handed to the dialog builder rather than attached
        // here.
        val dialogView = inflater.inflate(R.layout.surprise_list_layout, null)
        val listView = dialogView.findViewById<View>(R.id.list) as ListView
        listView.adapter = adapter
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(Strings.translate("Surprises"))
        builder.setView(dialogView)

        val alertDialog: AlertDialog = builder.create()
        // The listener is set after create() so that it can capture alertDialog; a tap dismisses
        // the dialog first, then passes the tapped row position to callback.
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View, i: Int, l: Long) {
                alertDialog.dismiss()
                callback(i)
            }
        })
        return alertDialog
    }
}
