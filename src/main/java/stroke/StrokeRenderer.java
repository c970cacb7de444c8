package stroke;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * A freehand stroke of the photo editor, in photo coordinates: each point added is drawn at
 * once into the cache bitmap (erased from it in eraser mode), and draw shows the pen's outline
 * at the last point, over the canvas the photo is drawn on.
 */
public class StrokeRenderer {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Canvas cacheCanvas;
    private Matrix matrix;
    private boolean eraser;
    private boolean mirrored;
    private float originX;
    private float originY;
    private float width = 1f;
    private int penSize;
    private int sampleStep = 1;
    private boolean hasPoint;
    private float lastX;
    private float lastY;

    public StrokeRenderer() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
    }

    /** In eraser mode the stroke clears the cache's pixels instead of painting them. */
    public void setEraser(boolean eraser) {
        this.eraser = eraser;
        paint.setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    /** Where the cache bitmap's top-left corner lies in the coordinates of the points. */
    public void setOrigin(float x, float y) {
        originX = x;
        originY = y;
    }

    /**
     * Set in a right-to-left layout. The pen is round, so it looks the same either way and the
     * stroke is drawn alike.
     */
    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /** The view-to-photo matrix, which turns the pen size from screen to photo pixels. */
    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        updateStrokeWidth();
    }

    public void setCache(Bitmap cache) {
        cacheCanvas = cache != null ? new Canvas(cache) : null;
    }

    /** The width of the pen outline that draw shows. */
    public void setWidth(float width) {
        this.width = width;
        outlinePaint.setStrokeWidth(Math.max(1f, width / 3f));
    }

    /** The pen's diameter in screen pixels. */
    public void setPenSize(int penSize) {
        this.penSize = penSize;
        updateStrokeWidth();
    }

    /** The least distance, in photo pixels, between two points taken into the stroke. */
    public void setSampleStep(int sampleStep) {
        this.sampleStep = Math.max(1, sampleStep);
    }

    public void addPoint(float x, float y) {
        float cx = x - originX;
        float cy = y - originY;
        if (!hasPoint) {
            path.moveTo(cx, cy);
            hasPoint = true;
            // a dot for a tap
            path.lineTo(cx + 0.1f, cy);
        } else {
            float dx = cx - lastX;
            float dy = cy - lastY;
            if (dx * dx + dy * dy < (float) sampleStep * sampleStep) {
                return;
            }
            path.quadTo(lastX, lastY, (lastX + cx) / 2f, (lastY + cy) / 2f);
        }
        lastX = cx;
        lastY = cy;
        if (cacheCanvas != null) {
            cacheCanvas.drawPath(path, paint);
        }
    }

    /** Draws the pen's outline at the last point, over a canvas in the points' coordinates. */
    public void draw(Canvas canvas) {
        if (!hasPoint) {
            return;
        }
        float r = Math.max(paint.getStrokeWidth() / 2f, width);
        canvas.drawCircle(lastX + originX, lastY + originY, r, outlinePaint);
    }

    /** Ends the stroke: the points are dropped, what was drawn into the cache stays. */
    public void finish() {
        path.reset();
        hasPoint = false;
        cacheCanvas = null;
    }

    public boolean isEraser() {
        return eraser;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    private void updateStrokeWidth() {
        float size = penSize;
        if (matrix != null) {
            size = matrix.mapRadius(penSize / 2f) * 2f;
        }
        paint.setStrokeWidth(Math.max(1f, size));
    }
}
