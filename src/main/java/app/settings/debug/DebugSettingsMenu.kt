package app.settings.debug

import app.flags.AppBuildInfo
import app.model2.Group
import app.model2.Page
import i18n.Strings
import yo.lib.mp.model.YoModel

/**
 * The Advanced settings menu: sending a report, the server domain (debug builds only), the
 * advertising choices (when the app shows ads), and the commenters the user has blocked or, as a
 * moderator, banned. AdvancedActivity handles the clicks by key.
 */
class DebugSettingsMenu : SettingsMenuBase() {

    override val title: String? = Strings.get("Advanced")

    override fun buildItems() {
        // Clearing first lets buildItems run again without duplicating nodes.
        clear()
        val group = Group("main", null)
        addNode(group)

        val report = Page("send_report", Strings.get("Send report"))
        group.addChild(report)

        val domain = Page("root_domain", Strings.get("Server domain"))
        domain.summary = YoModel.rootDomain
        domain.enabled = AppBuildInfo.flags.isDebugBuild()
        group.addChild(domain)

        val advertising = Page("advertising", Strings.get("Advertising"))
        advertising.enabled = YoModel.isAdsAvailable
        group.addChild(advertising)

        val blocked = Page("blocked_accounts", Strings.get("Blocked accounts"))
        group.addChild(blocked)

        val banned = Page("banned_accounts", Strings.get("Banned accounts"))
        group.addChild(banned)
    }
}
