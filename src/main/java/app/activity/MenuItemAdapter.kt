/*
 * Lists NamedItem objects. ArrayAdapter shows each row as the item's toString, which is its name.
 */
package app.activity

import android.content.Context
import android.widget.ArrayAdapter

class MenuItemAdapter(
    context: Context,
    resource: Int,
    textViewResourceId: Int,
    objects: Array<NamedItem>
) : ArrayAdapter<NamedItem>(context, resource, textViewResourceId, objects)
