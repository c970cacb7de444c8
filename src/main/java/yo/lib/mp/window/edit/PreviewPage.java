/*
 * Preview page of the window editor: while GL runs it hides the landscape info overlay, and on
 * finish it shows the overlay again and refreshes the landscape.
 */
package yo.lib.mp.window.edit;

import i18n.Strings;

public final class PreviewPage extends GlPage {
    public PreviewPage() {
        super(Strings.get("Preview"));
    }

    @Override
    protected void doLayout() {
    }

    @Override
    protected void doGlStart() {
        // Runs the base start before the info type is changed.
        super.doGlStart();
        this.getLandscapeNest().setInfoType("none");
    }

    @Override
    protected void doGlFinish() {
        // Restores "info" before the refresh, so the redrawn landscape shows it.
        this.getLandscapeNest().setInfoType("info");
        this.getLandscapeNest().refreshLandscape();
    }
}
