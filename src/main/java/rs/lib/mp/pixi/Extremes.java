/*
 * Singleton helpers that return the smallest or largest of four floats through nested Math.min and
 * Math.max, so any NaN argument yields NaN.
 */
package rs.lib.mp.pixi;

public final class Extremes {
    public static final Extremes INSTANCE = new Extremes();

    private Extremes() {
    }

    public final float minOfFour(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    public final float maxOfFour(float a, float b, float c, float d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }
}
