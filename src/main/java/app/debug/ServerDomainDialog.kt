/*
 * Shows a single-choice dialog of server domains and stores the picked one in
 * GeneralSettings.userRootDomain. The list always starts with a translated "Auto" entry and one
 * fixed domain. A third domain is added when the license manager's estimation flag or the debug
 * flag is set.
 */
package app.debug

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import app.core.DebugFlags
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

object ServerDomainDialog {
    private fun selectDomain(domains: ArrayList<String>, dialog: DialogInterface, i: Int) {
        val value = domains[i]
        // The first entry ("Auto") clears the user-selected domain
        GeneralSettings.userRootDomain = if (i == 0) null else value
        dialog.dismiss()
    }

    fun showServerDialog(context: Context) {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(Strings.translate("Server"))
        val domains = arrayListOf(Strings.translate("Auto"), "skyapp.example")
        if (YoModel.licenseManager.isRussiaAccountEstimation || DebugFlags.isDebug) {
            domains.add("skyapp-ru.example")
        }
        // A null or unlisted stored domain gives -1 here, so the "Auto" row at index 0 is checked
        // instead.
        var selectedIndex = domains.indexOf(GeneralSettings.userRootDomain)
        if (selectedIndex == -1) {
            selectedIndex = 0
        }
        dialogBuilder.setSingleChoiceItems(domains.toTypedArray(), selectedIndex) { dialog, i -> selectDomain(domains, dialog, i) }
        val dialog = dialogBuilder.create()
        dialog.show()
    }
}
