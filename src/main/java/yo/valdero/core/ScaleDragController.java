/*
 * Turns multi-finger gestures into incremental matrices. Pinch steps become scale-about-focus
 * matrices for transformListener, and finger movement after a pinch or second touch becomes
 * translations for dragListener. A state machine drives this: END ignores moves, a second pointer
 * or the end of a pinch moves to PRE_END, the next move resyncs the last position and enters DRAG,
 * and up or cancel return to END. Each emitted matrix holds only the change since the previous
 * event.
 */
package yo.valdero.core;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.MotionEventCompat;
import app.log2.AppLogger;

public class ScaleDragController {

    public interface TransformListener {
        void onTransform(Matrix matrix);
    }

    public interface DragListener {
        void onDrag(Matrix matrix);
    }

    public TransformListener transformListener;
    public DragListener dragListener;

    private ScaleGestureDetector detector;

    private ScaleListener scaleListener = new ScaleListener();

    private Matrix matrix = new Matrix();
    private Matrix dragMatrix = new Matrix();

    private enum GestureState {
        SCALE, DRAG, PRE_END, END
    }

    private GestureState state = GestureState.END;

    /**
     * Id of the pointer whose position drives dragging; it is -1 after reset2.
     */
    private int pointerId;

    /**
     * Running product of accepted scale factors, starting at 1, which setScale overwrites.
     * minScale stays 0 until setMinScale is called.
     */
    private float scale = 1f;
    private float minScale;

    private float lastX;
    private float lastY;

    private boolean active;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private float focusX = 0;
        private float focusY = 0;

        /**
         * A step that would leave the range minScale to 100 is dropped. Returning true still marks
         * it handled for the detector, so its factor is discarded rather than carried into the
         * next step.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float f = detector.getScaleFactor();
            float newScale = scale * f;
            boolean min = newScale < minScale;
            boolean max = newScale > 100f;
            if (min || max) {
                AppLogger.logInfo("DrawingView::DrawingViewScaleAndDragController", "onScale: min=%b, max=%b", min, max);
                return true;
            }
            scale = newScale;
            float x = detector.getFocusX();
            float y = detector.getFocusY();

            // Scales by f about the current focus and adds the focus movement since the last step
            // as a pan. Example: with f = 1, focus moving from (100,100) to (110,100) yields a
            // pure translation of (10,0).
            matrix.reset();
            matrix.postTranslate(-x, -y);
            matrix.postScale(f, f);
            matrix.postTranslate(x + (x - focusX), y + (y - focusY));

            focusX = x;
            focusY = y;

            if (transformListener != null) {
                transformListener.onTransform(matrix);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            changeState(GestureState.SCALE);
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // PRE_END makes the next move resync lastX and lastY before dragging, so the jump left
            // by the pinch is not applied as a drag.
            changeState(GestureState.PRE_END);
            AppLogger.logDebug("DrawingView::DrawingViewScaleAndDragController", "onScaleEnd: factor=%f", scale);
        }
    }

    /**
     * When the lifted pointer is the tracked one, tracking switches to index 1 if it was at index
     * 0, otherwise to index 0. The last position is then taken from the newly tracked pointer.
     */
    private void updatePointers(MotionEvent event) {
        int idx = event.getActionIndex();
        int id = event.getPointerId(idx);
        if (id == pointerId) {
            int newIdx = idx == 0 ? 1 : 0;
            int newId = event.getPointerId(newIdx);
            pointerId = newId;
            int poiIndex = event.findPointerIndex(newId);
            lastX = event.getX(poiIndex);
            lastY = event.getY(poiIndex);
        }
        else {
            int poiIdx = event.findPointerIndex(pointerId);
            lastX = event.getX(poiIdx);
            lastY = event.getY(poiIdx);
        }
    }

    private boolean handleDrag(MotionEvent event) {

        int idx = event.findPointerIndex(pointerId);

        float x = event.getX(idx);
        float y = event.getY(idx);

        float lx = x - lastX;
        float ly = y - lastY;

        int action = event.getActionMasked();
        // A pointer leaving ends the current drag segment; the remaining finger resumes dragging
        // on a later move through PRE_END.
        if (action == MotionEvent.ACTION_POINTER_UP) {
            changeState(GestureState.PRE_END);
            return true;
        }

        switch (state) {

            case DRAG:
            {

                // The two translations cancel to a net shift of (lx, ly). For example, last
                // (100,100) and now (110,95) give (10,-5).
                dragMatrix.reset();
                dragMatrix.postTranslate(-lastX, -lastY);
                dragMatrix.postTranslate(lastX + lx, lastY + ly);
                if (dragListener != null) {
                    dragListener.onDrag(dragMatrix);
                }
                lastX = x;
                lastY = y;
                break;
            }

            case PRE_END:
            {
                changeState(GestureState.DRAG);
                lastX = x;
                lastY = y;
                break;
            }

            default:
                break;
        }
        return true;
    }

    public void reset2() {
        changeState(GestureState.END);
        lastX = 0;
        lastY = 0;
        pointerId = -1;
    }

    /**
     * ACTION_DOWN is never consumed, so a single finger passes through. Moves are taken only after
     * a second pointer has moved the state out of END.
     */
    public boolean onTouchEvent(MotionEvent event) {

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
            {
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                active = true;
                return false;
            }

            case MotionEvent.ACTION_MOVE:
            {
                if (!active) {
                    return false;
                }
                if (state == GestureState.END) {
                    return false;
                }
                detector.onTouchEvent(event);
                if (state == GestureState.END) {
                    return true;
                }
                if (state == GestureState.SCALE) {
                    return true;
                }
                return handleDrag(event);
            }

            case MotionEvent.ACTION_POINTER_DOWN:
            {
                detector.onTouchEvent(event);
                changeState(GestureState.PRE_END);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            {
                detector.onTouchEvent(event);
                updatePointers(event);
                handleDrag(event);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            {
                reset2();
                return true;
            }

            case MotionEvent.ACTION_UP:
            {
                // Both branches reset, but the up counts as consumed only when a gesture left END.
                if (state == GestureState.END) {
                    reset2();
                    return false;
                }
                reset2();
                return true;
            }
        }
        return true;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    private void changeState(GestureState s) {
        state = s;
    }

    public float getScale() {
        return scale;
    }

    public ScaleDragController(Context context) {

        detector = new ScaleGestureDetector(context, scaleListener);
    }
}
