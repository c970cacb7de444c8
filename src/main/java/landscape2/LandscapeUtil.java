/*
 * The body of reset() is empty, so calling it changes nothing.
 */
package landscape2;

/**
 * Landscape utilities
 */
public abstract class LandscapeUtil {
    public static final void reset() {
    }
}
