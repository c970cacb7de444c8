package animator;

/**
 * Maps an animation's elapsed fraction to its progress: slow at the start and the end, fastest
 * in the middle (a half cosine wave), 0 at 0 and 1 at 1.
 */
public class Interpolator {
    public float getInterpolation(float input) {
        return (float) (Math.cos((input + 1) * Math.PI) / 2.0 + 0.5);
    }
}
