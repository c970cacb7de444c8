package r3

import android.view.View
import app.stations.ProviderItem

/**
 * Binds one list row: the row's position, its item and the holder's view.
 */
fun interface ItemBindCallback {
    operator fun invoke(position: Int, item: ProviderItem, view: View)
}
