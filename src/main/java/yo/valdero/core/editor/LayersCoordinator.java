/*
 * Holds the geometry shared by the crop view and its photo layer: the view size, the frame
 * rectangle the photo must cover, bitmap size, rotation, sample size, and the last submitted
 * photo-to-screen matrix with its inverse. The photo layer submits each new matrix through
 * submitPositionMatrix, which caches it and reports whether the photo still covers the frame.
 * Gesture code calls isPositionOk, clampScale and clampTranslation to test or correct a candidate
 * transform before applying it. Read-back methods such as getCrop, getPhotoPivot and getPhotoScale
 * invert the cached matrix to turn screen geometry into bitmap coordinates. It also tracks whether
 * a view animation is running so touches can be ignored meanwhile.
 */
package yo.valdero.core.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;

import app.android.DimenUtils;

import app.log2.AppLogger;

import app.resources2.DimenIds;

import gesture.MatrixUtilsKt;

import rs.lib.mp.pixi.Point2;

import yo.lib.mp.model.landscape.LandscapeManifest;

import geometry.ViewGeometry;

public class LayersCoordinator {
	/**
	 * Horizontal padding is 5 mm, vertical padding 10 mm, and bottom padding 48 dp plus two shadow
	 * widths, all converted to pixels in the constructor.
	 */
	private final int horizontalPadding;
	private final int verticalPadding;
	private int bottomPadding;
	/**
	 * View size in pixels; zero until setViewSize is called.
	 */
	private int frameWidth;
	private int frameHeight;
	private CoordinatorListener coordinatorListener;
	private boolean animating;
	/**
	 * Last result of submitPositionMatrix, kept only to log changes.
	 */
	private boolean positionOk;
	/**
	 * Scratch matrices that mapPhotoRect overwrites; neither holds state between calls.
	 */
	private Matrix photoMatrix = new Matrix();
	private Matrix photoMatrixTemp = new Matrix();
	private Point2 photoSize;
	/**
	 * Copy of the last submitted matrix; inverseMatrix is its inverse, both refreshed together in
	 * updateInverse.
	 */
	private final Matrix photoToFrameMatrix = new Matrix();
	private final Matrix inverseMatrix = new Matrix();
	
	private final Rect frameRect = new Rect();
	/**
	 * Always set to the same rect as frameRect by setFrameRect; the clamping code measures against
	 * it.
	 */
	private final RectF fittedRect = new RectF();
	private int bitmapWidth;
	private int bitmapHeight;
	private int photoRotation;
	/**
	 * Scratch rects reused by several methods, so a result held in them is overwritten by the next
	 * call.
	 */
	private final Rect photoRoundRect = new Rect();
	private final RectF photoRectF = new RectF();
	private final RectF frameRectF = new RectF();
	private LandscapeManifest.OrientationInfo orientationInfo;
	private int sampleSize = 1;
	private final View view;

	public LayersCoordinator (View view) {
		this.view = view;
		
		horizontalPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, view.getContext().getResources().getDisplayMetrics());
		int shadowSize = view.getResources().getDimensionPixelSize(DimenIds.shadowSize);
		bottomPadding = DimenUtils.dpToPx(view.getContext(), 48) + shadowSize * 2;
		verticalPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, view.getContext().getResources().getDisplayMetrics());

		// At construction the view size is still zero, so right and bottom start negative until
		// setViewSize recomputes the rect.
		setFrameRect(getFrameRect());
	}

	private void updateInverse(Matrix matrix) {
		photoToFrameMatrix.set(matrix);
		photoToFrameMatrix.invert(inverseMatrix);
	}

	/**
	 * Gives the photo's current screen rect by mapping the bitmap bounds through the cached
	 * matrix.
	 */
	private void mapFrameRect(@SuppressWarnings("UnusedParameters") Matrix matrix, RectF rectF) {
		rectF.set(0, 0, bitmapWidth, bitmapHeight);
		photoToFrameMatrix.mapRect(rectF);
	}

	/**
	 * Writes baseMatrix followed by matrix1 into matrix and maps the bitmap bounds through it,
	 * giving the screen rect the photo would have if the delta were applied after the current
	 * position.
	 */
	private void mapPhotoRect(Matrix baseMatrix, Matrix matrix, Matrix matrix1, RectF rectF) {
		rectF.set(0, 0, bitmapWidth, bitmapHeight);
		matrix.reset();
		matrix.set(baseMatrix);
		matrix.postConcat(matrix1);
		matrix.mapRect(rectF);
	}

	public void setViewSize(int viewWidth, int viewHeight) {
		AppLogger.logInfo(TAG, "setViewSize: width=%d, height=%d", viewWidth, viewHeight);
		frameWidth = viewWidth;
		frameHeight = viewHeight;
		setFrameRect(getFrameRect());
	}

	public void setPhotoSize(Point2 previewSize) {
		photoSize = previewSize;
	}

	public void startAnimation(Animation animation) {
		animation.setAnimationListener(new AnimationStateListener());
		view.startAnimation(animation);
	}

	public boolean submitPositionMatrix(Matrix matrix) {
		updateInverse(matrix);
		boolean checkOk = isPositionOk(matrix);
		if (positionOk != checkOk)
			AppLogger.logInfo(TAG, "submitPositionMatrix: positionMatrixOk=%b", checkOk);
		positionOk = checkOk;
		return checkOk;
	}

	/**
	 * computeScale is bitmap pixels per screen pixel and sampleSize restores full-resolution
	 * pixels, so the result is in original photo pixels despite the name.
	 */
	public float toScreenScale(float size) {
		return size * computeScale() * (float)sampleSize;
	}


	public int getBottomPadding() {
		return bottomPadding;
	}

	/**
	 * Corrects a candidate delta matrix in place: vertical edges first (bottom, then top), then at
	 * most one horizontal side. For example, a fitted left of 50 and a photo left of 70
	 * post-translates by -20, and a photo bottom 30 px above the fitted bottom moves the photo
	 * down by 30.
	 */
	public Matrix clampTranslation(Matrix matrix) {
		RectF photoFrameRect = photoRectF;
		RectF frameRect = frameRectF;

		mapPhotoRect(photoToFrameMatrix, photoMatrixTemp, matrix, photoFrameRect);
		mapFrameRect(photoToFrameMatrix, frameRect);

		if (photoFrameRect.bottom < fittedRect.bottom) { // bottom, limit up
			matrix.postTranslate(0.f, fittedRect.bottom - photoFrameRect.bottom);
			mapPhotoRect(photoToFrameMatrix, photoMatrixTemp, matrix, photoFrameRect);
		}

		// The photo's top may not come lower than the frame bottom minus the vertical padding.
		float frameTop = fittedRect.bottom - verticalPadding;
		if (photoFrameRect.top > frameTop) { // top, limit down
			matrix.postTranslate(0.f, -(photoFrameRect.top - frameTop));
			mapPhotoRect(photoToFrameMatrix, photoMatrixTemp, matrix, photoFrameRect);
		}

		boolean isLeftEdgeBad = !(photoFrameRect.left <= fittedRect.left);
		boolean isRightEdgeBad = !(photoFrameRect.right >= fittedRect.right);
		if (isLeftEdgeBad || isRightEdgeBad) {
			if (isLeftEdgeBad) {
				matrix.postTranslate(-(photoFrameRect.left - fittedRect.left), 0.f);
				mapPhotoRect(photoToFrameMatrix, photoMatrixTemp, matrix, photoFrameRect);
			}
			else if (isRightEdgeBad) {
				matrix.postTranslate(fittedRect.right - photoFrameRect.right, 0.f);
				mapPhotoRect(photoToFrameMatrix, photoMatrixTemp, matrix, photoFrameRect);
			}
			else {
				return null;
			}

			mapPhotoRect(photoToFrameMatrix, photoMatrixTemp, matrix, photoFrameRect);
		}
		return matrix;
	}

	/**
	 * Only zoom-outs, where the candidate is narrower than the current photo, are changed. If the
	 * current width already rounds to no more than the fitted width, it returns null to refuse
	 * further shrinking; otherwise a candidate narrower than the frame is scaled back up. Example:
	 * fitted 800, current 1000, candidate 700 gives a post-scale of 800/700, about 1.14. postScale
	 * here scales about the screen origin, not the gesture focus.
	 */
	public Matrix clampScale(Matrix scaleMatrix) {
		RectF photoFrameRect = photoRectF;
		RectF frameRect = frameRectF;

		mapFrameRect(photoToFrameMatrix, frameRect);
		mapPhotoRect(photoToFrameMatrix, photoMatrix, scaleMatrix, photoFrameRect);

		if (photoFrameRect.width() < frameRect.width()) {
			if (Math.round(frameRect.width()) <= Math.round(this.fittedRect.width()))
				return null;

			if (photoFrameRect.width() < this.fittedRect.width()) {
				float desiredScale = this.fittedRect.width() / photoFrameRect.width();
				scaleMatrix.postScale(desiredScale, desiredScale);
				mapPhotoRect(photoToFrameMatrix, photoMatrix, scaleMatrix, photoFrameRect);
			}
		}
		return scaleMatrix;
	}


	/**
	 * @return the crop
	 */
	public Rect getCrop() {
		// Maps the frame rect back through the inverse of the cached matrix and rounds to ints:
		// with a scale of 2 and no translation, frame x 50..1030 becomes bitmap x 25..515. Unlike
		// the pivot and scale, it is not multiplied by sampleSize.
		Matrix matrix = new Matrix();
		photoToFrameMatrix.invert(matrix);
		RectF rectF = new RectF(frameRect);
		matrix.mapRect(rectF);
		Rect rect = new Rect();
		rectF.round(rect);
		return rect;
	}


	/**
	 * @return the horizontal padding
	 */
	public int getHorizontalPadding() {
		return horizontalPadding;
	}

	/**
	 * Same inverse mapping as getCrop but using the cached inverse and left unrounded.
	 */
	public RectF getPhotoFrame() {
		RectF rectF = new RectF();
		rectF.set(frameRect);
		inverseMatrix.mapRect(rectF);
		return rectF;
	}

	/**
	 * Takes the frame's horizontal centre and bottom edge in bitmap coordinates, remaps them for
	 * 90, 180 or 270 degree rotation, then multiplies by the sample size. Example at rotation 0: a
	 * frame spanning x 100..500 with bottom 800 and sample size 2 gives (600, 1600).
	 */
	public PointF getPhotoPivot() {
		RectF rectF = getPhotoFrame();
		PointF result = new PointF(Math.round(rectF.left) + Math.round(rectF.width() / 2.0f), Math.round(rectF.bottom));
		if (photoRotation == 90) {
			result.x = bitmapHeight - (rectF.top + rectF.height() / 2.0f);
			result.y = rectF.right;
		}
		else if (photoRotation == 270) {
			result.x = rectF.top + rectF.height() / 2.0f;
			result.y = bitmapWidth - rectF.left;
		}
		else if (photoRotation == 180) {
			result.x = bitmapWidth - (rectF.left + rectF.width() / 2.0f);
			result.y = bitmapHeight - rectF.top;
		}
		if (sampleSize > 1) {
			result.x *= sampleSize;
			result.y *= sampleSize;
		}

		AppLogger.logInfo(TAG, "getPhotoPivot: point=%s, myRealPhotoSampleSize=%d", result, sampleSize);
		return result;
	}

	public float getPhotoScale () {
		float scale = computeScale();
		AppLogger.logInfo(TAG, "getPhotoScale: scale=%f, myRealPhotoSampleSize=%d", scale, sampleSize);
		return  sampleSize > 1 ? (float)(scale * sampleSize) : scale;
	}

	/**
	 * Bitmap pixels per screen pixel along the bitmap's width. At 90 or 270 degrees that width
	 * lies vertically on screen, so the mapped height is used: a 2000 px wide bitmap shown 500 px
	 * tall at 90 degrees gives 4.
	 */
	public float computeScale () {
		RectF tempRectF = new RectF(0f, 0f, bitmapWidth, bitmapHeight);
		photoToFrameMatrix.mapRect(tempRectF);
		boolean horizontalPhoto = (photoRotation / 90) % 2 != 0;
		if (horizontalPhoto)
			return bitmapWidth / tempRectF.height();
		return bitmapWidth / tempRectF.width();
	}

	/**
	 * @return the frameRect
	 */
	public Rect getFrameRect() {
		return new Rect(
			horizontalPadding,
			horizontalPadding,
			frameWidth - horizontalPadding,
			frameHeight - bottomPadding);
	}


	/**
	 * Gets the initial photo matrix.
	 *
	 * @return the start photo matrix
	 */
	public Matrix getStartPhotoMatrix () {
		Matrix matrix = new Matrix();
		if (orientationInfo != null) {
			float unDisclosedPhotoWidth = orientationInfo.getUndisclosedSize().x / sampleSize;
			float unDisclosedPhotoHeight = orientationInfo.getUndisclosedSize().y / sampleSize;
			float scale = photoSize.x / unDisclosedPhotoWidth;
			boolean horizontalPhoto = (photoRotation / 90) % 2 != 0;
			float scaledWidth = horizontalPhoto ? bitmapHeight : bitmapWidth;
			if (scaledWidth * scale < photoSize.x)
				scale = photoSize.x / scaledWidth;
			matrix.postScale(scale, scale);
			float pivotX = orientationInfo.getPivot().getX() / sampleSize;
			float pivotY = orientationInfo.getPivot().getY() / sampleSize;
			AppLogger.logInfo(TAG, "getStartPhotoMatrix: pivotX=%f, pivotY=%f, unDisclosedPhotoWidth=%f, unDisclosedPhotoHeight=%f",
				pivotX, pivotY, unDisclosedPhotoWidth, unDisclosedPhotoHeight);
			ViewGeometry.applyRotation(matrix, photoRotation, bitmapWidth * scale, bitmapHeight * scale);
			float dx = (frameWidth / 2.0f) - pivotX * scale;
			float dy = (frameHeight - pivotY * scale) - (float)bottomPadding;
			matrix.postTranslate(dx, dy);
		}
		else
			MatrixUtilsKt.computeFitMatrix(bitmapWidth, bitmapHeight, new Rect(horizontalPadding, horizontalPadding, frameWidth - horizontalPadding, frameHeight - bottomPadding), photoRotation, matrix);
		return matrix;
	}

	public RectF getPreviewFrameRect() {
		RectF rectF = new RectF();

		RectF photoFrameRect = photoRectF;
		// Current screen rect of the photo, adjusted against the frame rect by fitInto; PhotoLayer
		// animates toward this when a gesture ends out of bounds.
		photoFrameRect.set(0f, 0f, bitmapWidth, bitmapHeight);
		photoToFrameMatrix.mapRect(photoFrameRect);

		RectF frameRectF = this.frameRectF;
		frameRectF.set(frameRect);
		rectF.set(photoFrameRect);

		MatrixUtilsKt.fitInto(rectF, frameRectF);
		return rectF;
	}


	public Point2 getViewSize() {
		return new Point2(frameWidth, frameHeight);
	}

	public void invalidateView() {
		view.invalidate();
	}

	public boolean isAnimating() {
		return animating;
	}

	/**
	 * The photo's rounded screen rect must reach the frame bottom, keep its top no lower than the
	 * frame bottom minus the vertical padding, overlap the frame, and span its full width.
	 * Rect.intersect clips photoRoundRect to the overlap, so the final test compares clipped
	 * edges, which fail only when the photo stops short of a side.
	 */
	public boolean isPositionOk(Matrix matrix) {
		this.photoRectF.set(0f, 0f, bitmapWidth, bitmapHeight);
		matrix.mapRect(this.photoRectF);
		this.photoRectF.round(this.photoRoundRect);
		if (this.photoRoundRect.bottom < this.frameRect.bottom)
			return false;
		if (this.photoRoundRect.top > this.frameRect.bottom - this.verticalPadding)
			return false;
		if (!this.photoRoundRect.intersect(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom))
			return false;
		if (this.photoRoundRect.left > frameRect.left || this.photoRoundRect.right < frameRect.right)
			return false;
		return true;
	}


	public void setBitmapSize(int width, int height) {
		AppLogger.logInfo(TAG, "setBitmapSize: width=%d, height=%d", width, height);
		bitmapWidth = width;
		bitmapHeight = height;
	}

	/**
	 * Sets both rects, so any later change to fittedRect must happen after this.
	 */
	public void setFrameRect(Rect rect) {
		AppLogger.logDebug(TAG, "setFrameRect: rect=%s", rect);
		this.frameRect.set(rect);
		this.fittedRect.set(rect);
	}
	
	public void setCoordinatorListener (CoordinatorListener coordinatorListener) {
		this.coordinatorListener = coordinatorListener;
	}

	public void setOrientationInfo(LandscapeManifest.OrientationInfo orientationInfo) {
		this.orientationInfo = orientationInfo;
	}

	public void setRealPhotoSampleSize(int realPhotoSampleSize) {
		AppLogger.logInfo(TAG, "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);
		sampleSize = realPhotoSampleSize;
	}

	public void setPhotoRotation(int rotation) {
		this.photoRotation = rotation;
	}

	interface CoordinatorListener {
	}

	/**
	 * Flips the animating flag that CropImageView checks before forwarding touches.
	 */
	private class AnimationStateListener implements Animation.AnimationListener {

		AnimationStateListener() {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			animating = true;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	private static final String TAG = "LayersCoordinator";

}
