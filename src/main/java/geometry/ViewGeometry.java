package geometry;

import android.graphics.Matrix;

/**
 * Matrix and scale helpers for showing a photo, turned by a multiple of 90 degrees, inside a
 * view.
 */
public final class ViewGeometry {
    private ViewGeometry() {
    }

    /**
     * Resets the matrix to turn a width x height photo by rotation degrees (0, 90, 180 or 270)
     * with the turned photo's top-left corner at the origin.
     */
    public static void setupMatrix(Matrix matrix, int rotation, int width, int height) {
        matrix.reset();
        applyRotation(matrix, rotation, width, height);
    }

    /**
     * Turns the matrix by rotation degrees about the origin, then moves the turned width x height
     * rectangle back to start at the origin: 90 moves it right by height, 180 by width and
     * height, 270 down by width.
     */
    public static void applyRotation(Matrix matrix, int rotation, float width, float height) {
        int normalized = ((rotation % 360) + 360) % 360;
        if (normalized == 0) {
            return;
        }
        matrix.postRotate(normalized);
        switch (normalized) {
            case 90:
                matrix.postTranslate(height, 0f);
                break;
            case 180:
                matrix.postTranslate(width, height);
                break;
            case 270:
                matrix.postTranslate(0f, width);
                break;
            default:
                break;
        }
    }

    /**
     * The largest scale at which a width x height image fits inside availWidth x availHeight.
     */
    public static float computeScale(float availWidth, float availHeight, int width, int height) {
        return Math.min(availWidth / width, availHeight / height);
    }
}
