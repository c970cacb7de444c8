/*
 * Maps a fixed set of integer action ids to drawable resource ids for their icons, drawing on R,
 * DrawableIds and IconIds; getActionIcon is the public entry and resolveActionIcon holds the
 * lookup.
 */
package app.actions;

import app.resources2.IconIds;

import app.thumbnail2.DrawableIds;

import yo.lib.mp.model.mp.R;

public abstract class ActionIconMapper {

    public static final int getActionIcon(int actionId) {
        return resolveActionIcon(actionId);
    }

    /**
     * Each recognised id has exactly one icon, e.g. 16 yields R.drawable.ic_share_grey600_24dp and
     * 4096 yields IconIds.icon43, while any unlisted value such as 3 or 0 throws
     * IllegalArgumentException, so callers must pass only the nine listed ids.
     */
    private static final int resolveActionIcon(int actionId) {
        int iconId;
        switch (actionId) {
            case 16:
                iconId = R.drawable.ic_share_grey600_24dp;
                break;
            case 256:
                iconId = DrawableIds.drawableId3;
                break;
            case 65536:
                iconId = DrawableIds.drawableId4;
                break;
            case 1048576:
                iconId = DrawableIds.drawableId5;
                break;
            case 16777216:
                iconId = DrawableIds.drawableId9;
                break;
            case 268435456:
                iconId = DrawableIds.drawableId12;
                break;
            case 1:
                iconId = DrawableIds.drawableId10;
                break;
            case 2:
                iconId = IconIds.icon42;
                break;
            case 4096:
                iconId = IconIds.icon43;
                break;
            default:
                throw new IllegalArgumentException("Unknown action id");
        }
        return iconId;
    }
}
