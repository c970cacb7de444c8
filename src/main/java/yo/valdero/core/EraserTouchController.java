/*
 * Builds eraser strokes from touch input while the view is in the color-eraser or sky-pixel
 * selection state. startStroke creates the long-lived eraser renderer. On ACTION_DOWN,
 * obtainStroke reconfigures that same renderer from the view's padding, layout direction, inverted
 * matrix, cache and scale, and exposes it as the active stroke that moves extend. ACTION_UP only
 * drops the active reference, while finishStroke completes and discards the renderer itself.
 */
package yo.valdero.core;

import android.graphics.Canvas;
import android.view.MotionEvent;

import stroke.StrokeRenderer;
import app.android.DimenUtils;

public class EraserTouchController {

    private final DrawingView view;

    /**
     * eraserStroke persists across touches until finishStroke; activeStroke points to the same
     * object only while a finger is down.
     */
    private StrokeRenderer eraserStroke;
    private StrokeRenderer activeStroke;

    private int strokeSize;

    private float photoScale;

    public void clearActive() {
        activeStroke = null;
    }

    public void finishStroke() {
        if (eraserStroke != null) {
            eraserStroke.finish();
            eraserStroke = null;
        }
    }

    public void drawActive(Canvas canvas) {
        if (activeStroke != null) {
            activeStroke.draw(canvas);
        }
    }

    /**
     * Returns the shared eraser renderer rather than a new one, so startStroke must have run
     * first. Its width is the view's photo scale plus 3.
     */
    private StrokeRenderer obtainStroke() {

        switch (view.getState()) {

            case COLOR_ERASER:
            case SELECT_SKY_PIXEL:
            {
                StrokeRenderer stroke = eraserStroke;
                stroke.setEraser(true);
                stroke.setOrigin(view.getPaddingX(), view.getPaddingY());
                stroke.setMirrored(DimenUtils.isRtl(view));
                stroke.setMatrix(view.getInvertedDrawMatrix());
                stroke.setCache(view.getDrawCache());
                stroke.setWidth(view.getPhotoScale() + 3);
                return stroke;
            }

            default: {
                return null;
            }
        }
    }

    private boolean isEraserState() {
        switch (view.getState()) {

            case COLOR_ERASER:
            case SELECT_SKY_PIXEL:
            {
                return true;
            }

            default: {
                return false;
            }
        }
    }

    private final float density;

    public void startStroke() {
        // permanent
        eraserStroke = new StrokeRenderer();
        eraserStroke.setPenSize(strokeSize);
    }

    public void onTouch(MotionEvent event, float x, float y) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
            {
                if (!isEraserState()) {
                    break;
                }
                // temporary
                activeStroke = obtainStroke();
                // The sample step shrinks as zoom grows: density 2 with photoScale 0.5 gives 4,
                // while photoScale 4 gives 0.5, truncated to 0.
                activeStroke.setSampleStep((int) (density * 1 / photoScale));
                activeStroke.addPoint(x, y);
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                if (activeStroke != null) {
                    activeStroke.addPoint(x, y);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            {
                clearActive();
                break;
            }
        }
    }

    public void setStrokeSize(int strokeSize) {
        this.strokeSize = strokeSize;
    }

    public void setPhotoScale(float photoScale) {
        this.photoScale = photoScale;
    }

    public EraserTouchController(DrawingView view) {
        this.view = view;
        density = view.getContext().getResources().getDisplayMetrics().density;
    }
}
