/*
 * Holds eight mountain height values and hands out the same shared array, so writes by callers
 * affect every later reader.
 */
package app.landscape.scenery;

public abstract class MountainHeights {
    private static final float[] mountainHeights = {1000.0f, 1000.0f, 1000.0f, 1000.0f, 1500.0f, 4000.0f, 7000.0f, 10000.0f};

    public static final float[] getMountainHeights() {
        return mountainHeights;
    }
}
