/*
 * Produces HTML fragments for a support screen, each gated on build or locale flags. Any part that
 * does not apply returns an empty string, so callers can join all of them. The footer is the
 * version name, with a line break and the client id added in debug mode. The forum link needs both
 * a supported device and a Russian locale.
 */
package app.settings;

import text.StringUtils;

import app.flags.AppBuildInfo;

import app.core.DebugFlags;

import i18n.Strings;

import yo.lib.mp.model.options.GeneralSettings;

public final class SupportMessages {

    public final String getFooterWithClientId() { 
        String versionName = AppBuildInfo.INSTANCE.getVersionName();
        return !DebugFlags.debugMode ? versionName : versionName + StringUtils.trimIndent("           \n                <br/>cid=" + GeneralSettings.getClientId() + "\n                ");
    }

    public final String getFacebookLink() { 
        return !Strings.isFacebookHidden() ? "Follow the project: <a href=\"http://facebook.com/weathernook\" target=\"_blank\">facebook.com/weathernook</a><br/>\n" : "";
    }

    public final String getForumLink() { 
        if (AppBuildInfo.INSTANCE.isSupportedDevice() && Strings.isRussianLocale()) {
            return "Задайте нам вопрос или сообщите о проблеме.\n    <a href=\"http://4pda.to/forum/index.php?showtopic=566120\" target=\"_blank\">Погода WeatherNook на 4PDA</a><br/>\n    <br/>\n    ";
        }
        return "";
    }

    public final String getSignature() { 
        return Strings.isRussianLocale() ? "Сделано в России, с любовью." : "Made in Russia with Love.";
    }
}
