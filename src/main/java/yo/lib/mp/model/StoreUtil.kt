package yo.lib.mp.model

/**
 * Links to the app's pages in the store it was installed from (YoModel.store). The ids are the
 * package names of the free and the unlimited edition.
 */
object StoreUtil {
    const val APP_ID = "yo.app"
    const val UNLIMITED_APP_ID = "yo.app.unlimited"

    @JvmStatic
    val productPageUrl: String
        get() = pageUrl(APP_ID)

    /**
     * The page where the user rates the app; stores without an app link get the web page.
     */
    @JvmStatic
    fun getProductRatePageUrl(): String {
        return when (YoModel.store) {
            Store.PLAY_STORE, Store.BETA -> "market://details?id=$APP_ID"
            else -> pageUrl(APP_ID)
        }
    }

    /**
     * The link shared with other people: the free edition's page, which opens in any browser.
     */
    @JvmStatic
    fun getShortDownloadFreeUrl(): String {
        return webPageUrl(APP_ID)
    }

    @JvmStatic
    fun getUnlimitedStorePageUrl(): String {
        return pageUrl(UNLIMITED_APP_ID)
    }

    /**
     * No App Center key is kept in the project, so there is none to give.
     */
    @JvmStatic
    fun getMicrosoftAppcenterAppSecret(): String? {
        return null
    }

    private fun pageUrl(appId: String): String {
        return when (YoModel.store) {
            Store.AMAZON -> "amzn://apps/android?p=$appId"
            Store.HUAWEI -> "appmarket://details?id=$appId"
            Store.SAMSUNG_APPS -> "samsungapps://ProductDetail/$appId"
            Store.RUSTORE, Store.RUSTORE_TV -> "https://apps.rustore.ru/app/$appId"
            else -> webPageUrl(appId)
        }
    }

    private fun webPageUrl(appId: String): String {
        return "https://play.google.com/store/apps/details?id=$appId"
    }
}
