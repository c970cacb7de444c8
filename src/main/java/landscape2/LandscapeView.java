/*
 * Root landscape part named "land" that attaches children directly and skips position updates.
 */
package landscape2;

import rs.lib.mp.pixi.DisplayObject;

/**
 * Landscape part named "land".
 * Inherits from LandscapePart
 */
public final class LandscapeView extends LandscapePart {
    public LandscapeView() {
        super("land", null);
        this.setName("land");
    }

    @Override
    public void add(LandscapePart child) {
        // Routes every child through addChild2 rather than through the base add.
        addChild2(child);
    }

    @Override
    protected void updatePosition() {
    }

    @Override
    protected void onAttachSetup() {
        super.onAttachSetup();
        DisplayObject dob = this.getDob();
        // If the display object is still missing after the base setup, this throws
        // IllegalStateException instead of continuing.
        if (dob == null) {
            throw new IllegalStateException("Required value was null.".toString());
        } else {
            dob.setName(this.getName());
            this.getRequiredContext().refresh();
        }
    }
}
