/*
 * Six icon ids are kept as non-final public static ints, so other code can read or reassign them.
 */
package app.permission;

/**
 * Resource ids.
 */
public abstract class IconIds {
    public static int iconPrimary = 2131230964;
    public static int iconSecondary = 2131230965;
    @SuppressWarnings("unused")
    public static int iconWarning = 2131230999;
    public static int iconInfo = 2131231004;
    public static int iconClear = 2131231057;
    public static int iconRefresh = 2131231058;
}
