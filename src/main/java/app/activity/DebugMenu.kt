/*
 * Builds the list of debug commands, each a NamedItem whose id names the action to run.
 * reloadItems clears the list and refills it, so repeated calls never duplicate entries. getItems
 * hands out the live list, which the next reload changes in place.
 */
package app.activity

import app.core.DebugFlags
import app.flags.AppBuildInfo
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel

class DebugMenu : ViewModel() {
    private val items = ArrayList<NamedItem>()

    companion object DebugMenuKeys {
        // These keys match the ids of the root domain, server and map server items below.
        val rootDomainKey = "rootDomain"
        val serverKey = "server"
        val mapServerKey = "mapServer"
    }

    fun getItems(): MutableList<NamedItem> {
        return this.items
    }

    fun reloadItems() {
        items.clear()

        var newItems = listOf(
            NamedItem("Test 2", "test2"),
            NamedItem("Dump Sprite Tree", "dumpSpriteTree"),
        )
        items.addAll(newItems)

        // Devices that are not supported get only the two entries above.
        if (AppBuildInfo.isSupportedDevice()) {
            newItems = listOf(
                NamedItem("Dump Device info", "dumpDeviceInfo"),
                NamedItem("Dump Options", "dumpOptions"),
                NamedItem("Call garbage collector", "gc"),
                NamedItem("Test crash", "testCrash"),
                NamedItem("Clean landscape cache", "cleanLandscapeCache"),
                NamedItem("Check showcase updates", "checkShowcaseUpdates"),
            )
            items.addAll(newItems)

            // Insertions by index set the order. For example, with a release build, verbose
            // logging, YoModel.isFree and an unlimited or trial license, the list starts Discard
            // unlimited, YoServer, Map server, Root domain, Test 2.
            if (DebugFlags.releaseBuild) {
                items.add(0, NamedItem("YoServer", "server"))
                items.add(1, NamedItem("Map server", "mapServer"))
            }

            if (DebugFlags.verboseLogging) {
                items.add(2, NamedItem("Root domain", "rootDomain"))
            }

            if (YoModel.isFree && (YoModel.licenseManager.isUnlimited || YoModel.licenseManager.isTrial())) {
                items.add(0, NamedItem("Discard unlimited", "discardUnlimited"))
            }

            if (DebugFlags.verboseLogging) {
                items.add(NamedItem("Temperature leap notification", "valreFenNotification"))
                items.add(NamedItem("Rain notification", "rainNotification"))
                items.add(NamedItem("TimeSwipeTutorial", "timeSwipeTutorial"))
                if (AppBuildInfo.isDevMode()) {
                    items.add(NamedItem("Old landscape organizer", "oldPritaVan"))
                }
            }
        }
    }

    override fun onDispose() {
    }
}
