/*
 * Wraps the location suggestion provider so that when Flags.isTv() is true a query returns null
 * and no cursor at all; otherwise it logs the flag and defers unchanged to the parent query.
 */
package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import v4.Logger;
import app.flags.Flags;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.debug("GlobalLocationSuggestionProvider.query(), Flags.isTv=" + Flags.isTv());
        if (Flags.isTv()) {
            return null;
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
