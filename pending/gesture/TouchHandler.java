package gesture;

import android.graphics.Matrix;
import android.view.MotionEvent;

import yo.valdero.core.editor.LayersCoordinator;

/**
 * Moves the photo matrix with one finger. A step that would uncover the frame is clamped by
 * the coordinator; a step that cannot be clamped is dropped. While a second finger is down the
 * move is only kept pending, for the pinch (run by the caller's ScaleGestureDetector) to take
 * over; applyPendingMove applies it once the pinch is under way.
 */
public class TouchHandler {
    /** Told when a drag starts to change the crop. */
    public interface TouchListener {
        void notifyCropStarted();
    }

    private final Matrix photoMatrix;
    private final LayersCoordinator layers;
    private final Matrix candidateMatrix = new Matrix();
    private TouchListener listener;
    private float lastX;
    private float lastY;
    private boolean dragging;
    private boolean pendingMove;
    private float pendingDx;
    private float pendingDy;

    public TouchHandler(Matrix photoMatrix, LayersCoordinator layers) {
        this.photoMatrix = photoMatrix;
        this.layers = layers;
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    /** Starts a drag from the event's first pointer, dropping any pending move. */
    public void startTouch(MotionEvent event) {
        lastX = event.getX(0);
        lastY = event.getY(0);
        dragging = false;
        pendingMove = false;
        pendingDx = 0f;
        pendingDy = 0f;
    }

    /**
     * Feeds one event to the drag; returns true for the events of a drag (down, move, up and
     * cancel), after which the caller checks the new position.
     */
    public boolean isDragEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX(0);
                float y = event.getY(0);
                float dx = x - lastX;
                float dy = y - lastY;
                lastX = x;
                lastY = y;
                if (event.getPointerCount() > 1) {
                    pendingDx += dx;
                    pendingDy += dy;
                    pendingMove = true;
                    return false;
                }
                move(dx, dy);
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger goes on from where it is now.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                pendingMove = false;
                return true;
            default:
                return false;
        }
    }

    public boolean hasPendingMove() {
        return pendingMove;
    }

    public void applyPendingMove() {
        if (!pendingMove) {
            return;
        }
        pendingMove = false;
        move(pendingDx, pendingDy);
        pendingDx = 0f;
        pendingDy = 0f;
    }

    private void move(float dx, float dy) {
        if (dx == 0f && dy == 0f) {
            return;
        }
        if (!dragging) {
            dragging = true;
            if (listener != null) {
                listener.notifyCropStarted();
            }
        }
        candidateMatrix.set(photoMatrix);
        candidateMatrix.postTranslate(dx, dy);
        if (!layers.isPositionOk(candidateMatrix) && layers.clampTranslation(candidateMatrix) == null) {
            return;
        }
        photoMatrix.set(candidateMatrix);
    }
}
