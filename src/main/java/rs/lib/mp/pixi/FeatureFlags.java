/*
 * Two global static boolean switches, both false until assigned.
 */
package rs.lib.mp.pixi;

public abstract class FeatureFlags {
    public static boolean enabled;

    public static boolean mainTrace;
}
