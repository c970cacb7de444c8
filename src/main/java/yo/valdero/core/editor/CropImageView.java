/*
 * A custom view that lets the user pinch and drag a photo under a fixed HUD overlay and reports
 * the resulting crop, pivot and scale in photo coordinates. It owns a LayersCoordinator holding
 * the shared geometry (view size, bitmap size, rotation, sample size, current photo matrix). Once
 * both the bitmap and the view size are known, it builds a BackgroundController for the
 * preview/HUD and a PhotoLayer for the photo. If setup runs before layout it returns early, and
 * onSizeChanged records the size and repeats setup with the stored bitmap. Drawing goes crop
 * background, then photo, then preview on top, and touches reach the photo layer only when ready,
 * crop is enabled and no animation runs.
 */
package yo.valdero.core.editor;

import preview.BackgroundController;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import app.log2.AppLogger;

import app.telemetry.CrashReporting;

import app.image.Checks;
import util.DisplaySize;

import palette.BitmapColorUtil;

import rs.lib.mp.pixi.Point2;

import yo.lib.mp.model.landscape.LandscapeManifest;

public class CropImageView extends View implements PhotoLayer.PhotoLayerCallback {
	// Preview layer with the HUD
	private BackgroundController previewLayer;

	// Whether to show the sky color as background for the crop area
	private boolean skyColorBackground;

	// A paint to draw boarders and other non-bitmap elements
	private Paint paint;
	// Whether photo and preview is ready
	private boolean ready = false;
	// Current device orientation
	private int orientation = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Set when setup ran while the coordinator still had a zero view size; the next setup that
	 * gets past the size check reports and clears it.
	 */
	private boolean sizePending; // size was not known during setup
	
	private boolean setupDone;

	// We need to draw crop rect everywhere except over the photo
	private Rect cropRect;
	// Whether the user can crop the photo
	private boolean cropEnabled = true;
	// A bitmap containing HUD image for current orientation
	private Bitmap hudBitmap;
	private int hudScale;
	// A coordinator between all participating renderable layers
	private LayersCoordinator layers;
	/**
	 * Null until setup completes with a known size, which is why onDraw guards it.
	 */
	private PhotoLayer photoLayer;
	private Bitmap photoBitmap;
	/**
	 * -1 is opaque white as an ARGB int; setup replaces it with the photo's average color.
	 */
	private int backgroundColor = -1;
	private int photoRotation;

	/**
	 * Listener receiving crop event notifications.
	 */
	public interface CropEventListener {
	}

	/**
	 * Instantiates a new crop image view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created in the constructor so onSizeChanged, which can arrive before setup, always has
		// somewhere to record the size.
		layers = new LayersCoordinator(this);
		
		initPaint();
	}

	/**
	 * Inits the paint.
	 */
	private void initPaint() {
		// Init paint to draw background under non-rectangular images
		paint = new Paint();
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
	}

	/**
	 * Decodes the orientation-specific HUD asset into hudBitmap; on IOException it only logs,
	 * leaving hudBitmap as it was (null on the first call). The stream is closed in finally and
	 * close errors are ignored.
	 */
	private void loadHud(Context context) {
		InputStream is = null;
		try {
			is = context.getAssets().open(getHudImagePath());
			hudBitmap = BitmapFactory.decodeStream(is);
		}
		catch(IOException e) {
			AppLogger.logWarning(TAG, "loadHud: error %s", e);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch(IOException e) {
					// do nothing
				}
			}
		}
	}

	private String getHudImagePath() {

		// Any orientation other than portrait or landscape falls through to the phone portrait
		// image.
		switch(orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (DisplaySize.isTablet(getContext()))
					return "hud/hud_tablet.png";
				return "hud/hud_phone.png";
			case Configuration.ORIENTATION_LANDSCAPE:
				if (DisplaySize.isTablet(getContext()))
					return "hud/hud_tablet_landscape.png";
				return "hud/hud_phone_landscape.png";
		}
		return "hud/hud_phone.png";
	}

	/**
	 * Setup image editor state with provided data.
	 *
	 * @param bitmap the data
	 * @param orientation
	 */
	public void setup(Bitmap bitmap, int orientation) {
		AppLogger.logInfo(TAG, "setup: orientation=%d", orientation);
		this.orientation = orientation;

		// The average color is what onDraw fills behind the photo when skyColorBackground is on.
		backgroundColor = BitmapColorUtil.averageColor(bitmap);
		paint.setColor(backgroundColor);

		// Must reach the coordinator before PhotoLayer is built, because its start matrix and
		// clamping all map the bitmap bounds.
		layers.setBitmapSize(bitmap.getWidth(), bitmap.getHeight());

		hudScale = DisplaySize.getHudScale(getContext());

		photoBitmap = bitmap;
		if (getWidth() == -1) {
			AppLogger.logInfo(TAG, "setup: size NOT known yet");
			return;
		}

		// The coordinator's size comes from onSizeChanged, so a zero here means layout has not
		// happened yet.
		boolean sizeKnown = layers.getViewSize().x > 0.0f;
		Checks.checkTrue(sizeKnown, "View size is NOT set yet");

		if (!sizeKnown) {
			CrashReporting.instance.report(new IllegalStateException("View size is NOT set yet"));
			sizePending = true;
			return;
		}

		Checks.checkFalse(sizePending, "View size arrived after initialization done");
		if (sizePending) {
			CrashReporting.instance.report(new Exception("View size arrived after initialization done"));
			sizePending = false;
		}


		// Loaded before the BackgroundController because the bitmap is passed into it.
		loadHud(getContext());


		previewLayer = new BackgroundController(getContext(), layers, orientation, hudBitmap, new Rect(0, 0, getWidth(), getHeight()));
		final Point2 previewSize = previewLayer.getSize();
		// The preview size becomes the coordinator's photoSize, which getStartPhotoMatrix divides
		// by when orientation info is set, so this must precede the PhotoLayer constructor.
		layers.setPhotoSize(previewSize);
		photoLayer = new PhotoLayer(getContext(), layers, bitmap);
		photoLayer.setCallback(this);

		// Mirrors the coordinator's frame rect: horizontal padding on top, left and right, bottom
		// padding below.
		cropRect = new Rect();
		cropRect.top = layers.getHorizontalPadding();
		cropRect.left = layers.getHorizontalPadding();
		cropRect.right = getWidth() - layers.getHorizontalPadding();
		cropRect.bottom = getHeight() - layers.getBottomPadding();

		// Enables touch handling in onTouchEvent.
		ready = true;

		invalidate();

		setupDone = true;
	}

	/**
	 * Returns the crop rectangle in photo coordinates.
	 *
	 * @return the crop rectangle
	 */
	public Rect getCrop() {
		return layers.getCrop();
	}

	public PointF getPhotoPivot() {
		return layers.getPhotoPivot();
	}

	public float getPhotoScale() {
		return layers.getPhotoScale();
	}


	/**
	 * Valid only after setup has built the preview layer.
	 */
	public Rect getPreviewFrameRect() {
		return previewLayer.getPreviewRect();
	}

	/**
	 * Converts the preview size into full-resolution photo pixels via toScreenScale, which
	 * multiplies by bitmap pixels per screen pixel and the sample size: a 500 px preview width
	 * with a 2000 px bitmap shown 1000 px wide (scale 2) and sample size 2 gives 2000. The values
	 * are written back into the Point2 from getSize.
	 */
	public Point2 getUndisclosedSize() {
		Point2 size = previewLayer.getSize();
		size.y = layers.toScreenScale(size.y);
		size.x = layers.toScreenScale(size.x);
		AppLogger.logInfo(TAG, "getUndisclosedSize: w=%f, h=%f", size.x, size.y);
		return size;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Null if setup never got past the size check.
		if (previewLayer != null)
			previewLayer.release();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (skyColorBackground && photoBitmap != null && paint != null)
			canvas.drawRect(cropRect, paint);
		
		if (photoLayer != null)
			photoLayer.draw(canvas);
		if (previewLayer != null)
			previewLayer.draw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		AppLogger.logInfo(TAG, "onSizeChanged: width=%d, height=%d, oldw=%d, oldh=%d", w, h, oldw, oldh);
		// Stored before setup is repeated so setup's size check sees the new dimensions.
		layers.setViewSize(w, h);
		if (photoBitmap != null) {
			// A recycled bitmap cannot be drawn, so setup is skipped and the layers stay as they
			// were.
			if (photoBitmap.isRecycled()) {
				AppLogger.logInfo(TAG, "onSizeChanged: photo is set but recycled!!!");
			}
			else {
				setup(photoBitmap, orientation);
			}
		}
		else {
			AppLogger.logInfo(TAG, "onSizeChanged: photo NOT set yet");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		if (!cropEnabled)
			return false;

		// Touches are dropped while a coordinator animation rewrites the photo matrix, so a
		// gesture cannot fight the snap-back.
		if (!layers.isAnimating() && ready) {
			result = photoLayer.onTouchEvent(event);
		}
		return result;
	}

	@Override
	public void onCropStarted() {
	}
	
	@Override
	public void onCropEnded() {
	}
	
	 public void setCropEnabled(boolean enabled) {
		 cropEnabled = enabled;
	 }

	/**
	 * Only stored; it takes effect the next time setup runs, such as on the next size change.
	 */
	public void setCurrentOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Read by getStartPhotoMatrix, so it must be set before setup builds the PhotoLayer to affect
	 * the starting position.
	 */
	public void setLandscapeOrientationInfo(LandscapeManifest.OrientationInfo info) {
		AppLogger.logInfo(TAG, "setLandscapeOrientationInfo: info=%s", info);
		layers.setOrientationInfo(info);
	}

	public void setPhotoRotation(int rotation) {
		photoRotation = rotation;
		layers.setPhotoRotation(rotation);
	}

	public void setRealPhotoSampleSize(int realPhotoSampleSize) {
		AppLogger.logInfo(TAG, "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);
		layers.setRealPhotoSampleSize(realPhotoSampleSize);
	}

	public void setSkyColorBackground(boolean flag) {
		skyColorBackground = flag;
	}

	public void setCropEventListener(CropEventListener listener) {
	}
	
	private static final String TAG = "CropImageView";

}
