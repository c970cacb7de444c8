/*
 * Builds the location search URL from the location server base, the query, the URL-encoded locale,
 * the fixed number 30 and the string "search".
 */
package yo.lib.mp.model.location;

import i18n.Strings;

import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.server.YoServer;

public final class LocationSuggestionTaskKt {
    static final String buildUrl(String query) {
        return LocationServer.composeLocationSearchUrl(YoServer.getLocationServerUrl(), query, Strings.urlEncode(Strings.getLocale()), 30, "search");
    }
}
