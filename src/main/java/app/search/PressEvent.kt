/*
 * Press event carrying the pressed row view and its item.
 */
package app.search

import android.view.View
import app.state.ViewState

class PressEvent(val view: View, val item: ViewState) : rs.lib.mp.event.Event("press")
