// Stand-in for the colour picker library's listener (the library is not available to this build).
// Written from its callers (WidgetConfigActivity, WidgetSettingsActivity): the activity that shows
// a ColorPickerDialog hears the chosen colour, keyed by the dialog id it was shown with.
package com.jaredrummler.android.colorpicker

interface ColorPickerDialogListener {
    fun onColorSelected(dialogId: Int, color: Int)

    fun onDialogDismissed(dialogId: Int)
}
