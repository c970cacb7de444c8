/*
 * Records which parts of the location manager state changed as five boolean flags and renders them
 * as text.
 */
package yo.lib.mp.model.location;

import text.StringUtils;

public final class LocationManagerDelta {
    /**
     * Unlike the other four flags, home is a public field with no accessor.
     */
    public boolean home;
    private boolean all;
    private boolean selection;
    private boolean lastGeoLocation;
    private boolean recents;

    public final boolean getAll() {
        return this.all;
    }

    public final boolean getLastGeoLocation() {
        return this.lastGeoLocation;
    }

    public final boolean getRecents() {
        return this.recents;
    }

    public final boolean getSelection() {
        return this.selection;
    }

    public final void setAll(boolean all) {
        this.all = all;
    }

    public final void setLastGeoLocation(boolean lastGeoLocation) {
        this.lastGeoLocation = lastGeoLocation;
    }

    public final void setRecents(boolean recents) {
        this.recents = recents;
    }

    public final void setSelection(boolean selection) {
        this.selection = selection;
    }

    @Override
    public String toString() {
        String text;
        // Builds one name=value line per flag, each prefixed by twelve spaces, between a leading
        // newline and a trailing indent, and hands the result to trimIndent to strip.
        text = StringUtils.trimIndent("\n            all=" + this.all + "\n            selection=" + this.selection + "\n            lastGeoLocation=" + this.lastGeoLocation + "\n            home=" + this.home + "\n            recents=" + this.recents + "\n            ");
        return text;
    }
}
