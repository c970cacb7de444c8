/*
 * Maps each Store value to the short key string used for it.
 */
package yo.lib.mp.model

fun storeName(s: Store): String {
    // The when has no else branch, so adding a Store constant without a branch here fails to
    // compile.
    return when (s) {
        Store.PLAY_STORE -> "play"
        Store.APPSTORE -> "appstore"
        Store.BETA -> "beta"
        Store.SAMSUNG_APPS -> "samsung"
        Store.AMAZON -> "amazon"
        Store.APPLAND -> "appland"
        Store.HUAWEI -> "hms"
        Store.XIAOMI -> "xiaomi"
        Store.NASHSTORE -> "nashstore"
        Store.RUSTORE -> "rustore"
        Store.RUSTORE_TV -> "rustoreTv"
        Store.RUMARKET -> "rumarket"
        Store.APPBAZAR -> "appbazar"
        Store.SBER -> "sber"
        Store.SBER_PORTAL -> "sberPortal"
    }
}

enum class Store {
    PLAY_STORE, APPSTORE, BETA, SAMSUNG_APPS, AMAZON, APPLAND, HUAWEI, XIAOMI, NASHSTORE, RUSTORE, RUSTORE_TV, RUMARKET, APPBAZAR, SBER, SBER_PORTAL
}
