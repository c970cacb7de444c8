/*
 * Global static switches: enabled can only be read through isEnabled, while the two public flags
 * can be reassigned by any code.
 */
package app.config.flags;

@SuppressWarnings("unused")
public abstract class FeatureFlags {
    private static boolean enabled = false;

    public static final boolean isEnabled() {
        return enabled;
    }

    public static boolean useJsonTask = false;

    public static boolean isCatAllowed = false;
}
