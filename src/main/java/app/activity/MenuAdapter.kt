package app.activity

import android.content.Context
import android.widget.ArrayAdapter

/**
 * The list adapter of the debug menus: one row per item, inflated from the given row layout, with
 * the item's toString() in the row's text view.
 */
class MenuAdapter<T>(context: Context, rowLayoutId: Int, textViewId: Int, items: Array<T>) :
    ArrayAdapter<T>(context, rowLayoutId, textViewId, items)
