/*
 * Erases colors from a bitmap at a touched point, with the pixel work done by native methods from
 * the "hsv" library. The constructor sends the default thresholds to the native side; setTolerance
 * later sends min/max HSV bounds from the sampler. eraseAt calls processHsv from source into
 * output, then, if an overlay exists, cuts the overlay's shape out of the output. Set source and
 * output before erasing; only source is checked.
 */
package yo.lib.valdero.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import palette.BitmapColorUtil;
import palette.HsvRangeSampler;

public class ColorKiller {
    
    private static final String TAG = ColorKiller.class.getCanonicalName();
    private final int mode;
    private Bitmap sourceBitmap, overlayBitmap, outputBitmap;
    /**
     * Not read anywhere in this class; the thresholds in use are the float fields below.
     */
    public static final int[] defaultHsvThresholds = { 40, 10, 10 };
    // Thresholds passed to the native code
    private float hueThreshold = 70, saturationThreshold = 0.15f, valueThreshold = 70;
    private int tolerance = 50;
    /**
     * Built with the starting tolerance of 50; setTolerance updates this sampler rather than
     * replacing it.
     */
    private HsvRangeSampler hsvRange = new HsvRangeSampler(tolerance);
    
    public ColorKiller(int mode) {
        this.mode = mode;
        initThresholds();
    }
    
    static {
        // Runs when the class is first loaded, so the library is present before any native method
        // below is called.
        System.loadLibrary("hsv");
    }
    
    /**
     * Passes the thresholds to the native code
     */
    private void initThresholds() {
        updateThresholdValues(getHueThreshold(), getSaturationThreshold(), getValueThreshold());
    }
    
    public boolean eraseAt(float touchX, float touchY) {
        if (this.sourceBitmap == null) {
            return false;
        }
        int bitmapHeight = this.sourceBitmap.getHeight();
        int bitmapWidth = this.sourceBitmap.getWidth();
        // Casting truncates toward zero, so a touch at (12.9, 3.4) hits pixel column 12, row 3.
        int x = (int) touchX;
        int y = (int) touchY;
        // Off-bitmap touches return false with the output left unchanged.
        if (y < 0 || y >= bitmapHeight || x < 0 || x >= bitmapWidth) {
            return false;
        }
        
        // Passes row (y) before column (x); the overlay argument is null because the overlay is
        // applied in Java below.
        processHsv(this.sourceBitmap, this.outputBitmap, null, y, x, this.mode);
        if (this.overlayBitmap != null) {
            Canvas canvas = new Canvas(this.outputBitmap);
            Paint paint = new Paint();
            // DST_OUT keeps output pixels only where the overlay is transparent, so
            // overlay-covered areas end up cleared.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(this.overlayBitmap, 0, 0, paint);
        }
        return true;
        
    }
    
    public float getHueThreshold() {
        return this.hueThreshold;
    }
    
    public float getSaturationThreshold() {
        return this.saturationThreshold;
    }
    
    public float getValueThreshold() {
        return this.valueThreshold;
    }
    
    /**
     * Recycles the bitmap's pixels and nulls the field, so later eraseAt calls skip the overlay
     * step.
     */
    public void releaseOverlay() {
        if (this.overlayBitmap != null) {
            this.overlayBitmap.recycle();
            this.overlayBitmap = null;
        }
    }
    
    public void setOutputBitmap(Bitmap outputBitmap) {
        this.outputBitmap = outputBitmap;
    }
    
    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }
    
    
    /**
     * Does not change the tolerance field; the new value goes to the sampler, which is also
     * registered with BitmapColorUtil, and its min/max hue, saturation and value are then sent to
     * the native code.
     */
    public void setTolerance(int tolerance) {
        hsvRange.updatePixel(tolerance);
        BitmapColorUtil.setSampler(hsvRange);
        updateHSVThresholds(hsvRange.getMinHsv()[0],
                hsvRange.getMaxHsv()[0],
                hsvRange.getMinHsv()[1],
                hsvRange.getMaxHsv()[1],
                hsvRange.getMinHsv()[2],
                hsvRange.getMaxHsv()[2]);
    }
    
    private native void updateHSVThresholds(float hueMin, float hueMax, float saturationMin, float saturationMax, float valueMin, float valueMax);
    
    private native void updateThresholdValues(float hueThreshold, float saturationThreshold, float valueThreshold);
    
    private native void processHsv(Bitmap source, Bitmap dest, Bitmap overlay, int row, int column, int mode);
    
}
