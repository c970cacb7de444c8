/*
 * Draws the photo bitmap through one mutable matrix and turns pinch and drag touches into changes
 * of that matrix. The constructor takes the start matrix from the coordinator and submits it; each
 * gesture step then changes the matrix (scaling in ScaleListener, dragging via TouchHandler, which
 * gets the same matrix object) and resubmits it so the coordinator's inverse stays current. When
 * the last finger lifts with the photo no longer covering the frame, the photo's screen rect is
 * animated toward the coordinator's preview frame rect over 300 ms. Crop-start notifications reach
 * the host through PhotoLayerCallback.
 */
package yo.valdero.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import app.log2.AppLogger;

import gesture.MatrixUtilsKt;
import gesture.TouchHandler;

public class PhotoLayer implements LayersCoordinator.CoordinatorListener, TouchHandler.TouchListener{
    private final LayersCoordinator layers;
    private final ScaleGestureDetector scaleDetector;
    private final ScaleListener scaleListener;
    private final GestureDetector panDetector;
    private final TouchHandler touchHandler;
    private PanListener panListener;
    private boolean scaleEnded;
    private PhotoLayerCallback callback;
    private final Bitmap photoBitmap;
    /**
     * Shared with TouchHandler and modified in place by gestures and the animation; reassigning it
     * would break that sharing.
     */
    private final Matrix photoMatrix;

    public PhotoLayer (Context context, LayersCoordinator layers, Bitmap photoBitmap) {
        this.layers = layers;
        this.photoBitmap = photoBitmap;
        // Requires the coordinator to already have bitmap size, view size and, when orientation
        // info is set, the preview size.
        photoMatrix = layers.getStartPhotoMatrix();
        layers.setCoordinatorListener(this);
        scaleListener = new ScaleListener();
        panListener = new PanListener();
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        panDetector = new GestureDetector(context, panListener);
        touchHandler = new TouchHandler(photoMatrix, layers);
        touchHandler.setListener(this);

        // Primes the coordinator's inverse so crop reads work before any touch.
        layers.submitPositionMatrix(photoMatrix);
    }

    @Override
    public void notifyCropStarted() {
        if (callback != null)
            callback.onCropStarted();
    }

    /**
     * The start rect is the bitmap bounds and the end rect the photo's current screen rect; the
     * animation moves the screen rect from there toward the target.
     */
    public void animateTo(RectF targetRectF) {
        if (targetRectF != null) {
            RectF startRectF = new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
            RectF endRectF = new RectF();
            photoMatrix.mapRect(endRectF, startRectF);
            PhotoAnimation animation = new PhotoAnimation(startRectF, endRectF, targetRectF);
            layers.startAnimation(animation);
        }
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(photoBitmap, photoMatrix, null);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the scale detector first, so scaleEnded can be set during this call.
        boolean consumed = scaleDetector.onTouchEvent(event);
        // The first event after a pinch ends resets the drag baseline and is consumed without
        // further handling.
        if (scaleEnded) {
            touchHandler.startTouch(event);
            scaleEnded = false;
            return true;
        }
        // Outside a pinch, drag events are resubmitted; during one, any pending drag move is
        // applied.
        if (!scaleDetector.isInProgress()) {
            if (touchHandler.isDragEvent(event))
                handleGestureEnd(event);
        } else if (touchHandler.hasPendingMove())
            touchHandler.applyPendingMove();



        if (consumed) {
            handleGestureEnd(event);
            return true;
        }
        return false;
    }

    /**
     * Redraws and resubmits the matrix; only an ACTION_UP with an out-of-bounds position starts
     * the snap-back animation.
     */
    private void handleGestureEnd(MotionEvent event) {
        layers.invalidateView();
        boolean positionOk = layers.submitPositionMatrix(photoMatrix);
        if (event.getAction() == MotionEvent.ACTION_UP && !positionOk)
            animateTo(layers.getPreviewFrameRect());
    }

    public void setCallback(PhotoLayerCallback callback) {
        this.callback = callback;
    }

    public interface PhotoLayerCallback {
        void onCropStarted();

        void onCropEnded();
    }

    /**
     * Each frame rewrites the shared matrix directly, bypassing clamping, then resubmits it and
     * redraws.
     */
    private class PhotoAnimation extends Animation {

        private final RectF startRect = new RectF();
        private final RectF endRect = new RectF();
        private final RectF targetRect = new RectF();
        private final RectF currentRect = new RectF();

        @Override
        protected void applyTransformation(float progress, Transformation transformation) {
            MatrixUtilsKt.interpolateRect(currentRect, progress, endRect, targetRect);
            // CENTER keeps the bitmap's aspect ratio, scaling uniformly and centring it in the
            // interpolated rect.
            photoMatrix.setRectToRect(startRect, currentRect, Matrix.ScaleToFit.CENTER);
            layers.submitPositionMatrix(photoMatrix);
            layers.invalidateView();
        }

        private PhotoAnimation(RectF srcRect, RectF currentRect, RectF targetRect) {
            startRect.set(srcRect);
            this.endRect.set(currentRect);
            this.targetRect.set(targetRect);
            setDuration(300L);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }
    }

    /**
     * Tracks the previous focus so moving both fingers pans while pinching.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private Matrix transform = new Matrix();
        private float lastFocusX = 0f;
        private float lastFocusY = 0f;
        private Matrix candidateMatrix = new Matrix();

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (callback != null)
                callback.onCropStarted();
            float scaleFactor = detector.getScaleFactor();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            transform.reset();
            // Scales about the focus and adds the focus drift: a focus moving from (100, 200) to
            // (110, 195) adds a shift of (10, -5).
            transform.postTranslate(-focusX, -focusY);
            transform.postScale(scaleFactor, scaleFactor);
            float dx = focusX - lastFocusX;
            float dy = focusY - lastFocusY;
            transform.postTranslate(focusX + dx, focusY + dy);
            candidateMatrix.set(photoMatrix);
            candidateMatrix.postConcat(transform);
            // The combined step is used as is only if the photo would still cover the frame.
            if (layers.isPositionOk(candidateMatrix)) {
                photoMatrix.postConcat(transform);
            }
            else {
                // Otherwise the pure scale about the focus is clamped, the drift is added, and
                // translation is clamped; a null from clampScale leaves the matrix unchanged, and
                // a null from clampTranslation skips the step.
                transform.reset();
                transform.postTranslate(-focusX, -focusY);
                transform.postScale(scaleFactor, scaleFactor);
                transform.postTranslate(focusX, focusY);
                Matrix scaleCandidateMatrix;
                if ((scaleCandidateMatrix = layers.clampScale(transform)) != null) {
                    scaleCandidateMatrix.postTranslate(dx, dy);
                    if (layers.clampTranslation(scaleCandidateMatrix) == null)
                        return true;
                    photoMatrix.postConcat(scaleCandidateMatrix);
                }
            }
            lastFocusX = focusX;
            lastFocusY = focusY;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            AppLogger.logInfo(TAG + "::ScaleListener", "onScaleBegin: detector=%s", detector);
            // Seeds the focus so the first onScale sees zero drift.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            AppLogger.logInfo(TAG + "::ScaleListener", "onScaleEnd:");
            // Read and cleared by onTouchEvent on the next event.
            scaleEnded = true;
        }

    }

    private class PanListener extends GestureDetector.SimpleOnGestureListener {
        private float lastX = 0f;
        private float lastY = 0f;
        private Matrix panMatrix = new Matrix();
        private Matrix tempMatrix = new Matrix();
    }

    private static final String TAG = "PhotoLayer";

}
