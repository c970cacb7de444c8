/*
 * Serves location suggestions only when Trace.isTv is set: otherwise query returns null, and when
 * it is set the request passes unchanged to the inherited LocationSuggestionProvider.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import v4.Logger;
import v4.Trace;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.log("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + Trace.isTv);
        if (!Trace.isTv) {
            return null;
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
