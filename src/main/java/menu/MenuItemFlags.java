/*
 * Maps the two recognised menu item ids to the flag values 4096 and 16.
 */
package menu;

import android.view.MenuItem;
import app.thumbnail2.ViewIds;

/**
 * Menu item flags helper
 * Maps menu item IDs to flag values
 */
public abstract class MenuItemFlags {
    public static final int getModifierFlags(MenuItem item) {
        return resolveModifierFlags(item);
    }

    private static final int resolveModifierFlags(MenuItem item) {
        int itemId = item.getItemId();
        int flags;
        if (itemId == ViewIds.viewId27) {
            flags = 4096;
        } else if (itemId == ViewIds.viewId33) {
            flags = 16;
        } else {
            // Throws java.lang.Error, not an Exception, so a catch of Exception will not stop it
            // for an unknown id.
            throw new Error("Unknown item id " + item.getItemId());
        }

        return flags;
    }
}
