/*
 * A view state whose title is the banner ad id it carries.
 */
package app.state

class BannerAdId(
    val bannerAdId: String,
) : ViewState() {
    override fun getTitle(): String = bannerAdId
}
