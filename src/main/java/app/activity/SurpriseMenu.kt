/*
 * Builds the entries of the surprise menu as a view model. loadItems clears items and refills it
 * in a fixed order. First come entries from the manifest of the landscape resolved for the
 * selected location, then a football entry that is always added. Fiesta and amelie entries follow
 * when MenuViewModel enables them, then cross-promotion entries when the flag, license, store and
 * build checks all pass. Callers must call loadItems before reading items, and again to refresh
 * them.
 */
package app.activity

import app.core.DebugFlags
import app.flags.Flags
import i18n.Strings
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SurpriseMenu(menuViewModel: MenuViewModel) : ViewModel() {
    private val menuViewModel: MenuViewModel = menuViewModel
    val items: MutableList<MenuItem2> = ArrayList()

    override fun onDispose() {
    }

    /**
     * Clearing first makes repeated calls replace the list instead of adding duplicates.
     */
    fun loadItems() {
        items.clear();
        // Throws IllegalStateException when no location is selected; missing landscape info also
        // throws, with the id in the message.
        val locationId = checkNotNull(YoModel.locationManager.selectedId)
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId);
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId)) {"Landscape info not found for ${landscapeId}"}
        // A landscape without a manifest, without surpriseMenuUi, or with null children adds no
        // entries of its own.
        if (info.hasManifest){
            val manifest = info.manifest
            val surpriseMenuUi = manifest.surpriseMenuUi
            if (surpriseMenuUi != null){
                val children = surpriseMenuUi.children;
                if (children != null){
                    for (it in children){
                        // Manifest ids become item ids and labels are translated; only the emoji
                        // is copied, with no icon.
                        val item = MenuItem2(it.id, null, Strings.translate(it.label))
                        item.emoji = it.emoji
                        items.add(item)
                    }
                }
            }
        }
        val footballItem = MenuItem2("football", null, Strings.translate("Football"));
        footballItem.emoji = "⚽"
        items.add(footballItem)

        if (menuViewModel.isFiestaEnabled()) {
            val fiestaItem = MenuItem2("fiesta", null, Strings.translate("Fiesta"));
            fiestaItem.emoji = "🎈"
            items.add(fiestaItem)
        }
        if (menuViewModel.isAmelieEnabled()) {
            val amelieItem = MenuItem2("amelie", null, Strings.translate("Amelie"));
            amelieItem.emoji = "☁"
            items.add(amelieItem)
        }
        if (Flags.isCrossPromoEnabled()) {
            val licenseManager = YoModel.licenseManager
            if (licenseManager.isFree() && YoModel.isAdsAvailable && !licenseManager.isTrial() && YoModel.store != Store.HUAWEI && !DebugFlags.isTestBuild && !DebugFlags.isDemoMode) {
                val languageId = checkNotNull(Strings.getLocaleId())
                val languageCode = Strings.getLanguageCode(languageId).lowercase()
                val adSuffix = " - " + Strings.translate("Ad")
                // The title depends only on whether the language code is "ru"; every other
                // language uses the Latin-script title.
                val snowGlobusTitle = if (languageCode == "ru") {
                    "Сноу Глобус" + adSuffix
                } else {
                    "Snow Globus" + adSuffix
                }
                val snowGlobusItem = MenuItem2("snow_globus", null, snowGlobusTitle);
                snowGlobusItem.emoji = "🎄"
                items.add(snowGlobusItem)

                // This entry is decided by remote config and added only after the other promotion
                // entry; it uses an icon and a badge instead of an emoji.
                if (YoModel.remoteConfig.getBoolean("fillwords_show_menu_item")) {
                    val fillWordsTitle = "Игра в слова" + adSuffix
                    val item = MenuItem2("fillwords", null, fillWordsTitle)
                    item.iconName = "fillwords"
                    item.showBadge = true
                    items.add(item)
                }
            }
        }
    }
}
