package sizing;

import android.content.res.Resources;
import android.graphics.Paint;

/**
 * Finds the largest text size, in dip, at which text fits into width pixels on one line.
 * Set text and width, call compute(), then read result().
 */
public class TextSizeCalculator {
    private static final int MAX_SIZE_DIP = 200;
    private static final int MIN_SIZE_DIP = 1;

    public String text = "";
    public int width;

    private int result = MIN_SIZE_DIP;

    public void compute() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        Paint paint = new Paint();
        int size = MAX_SIZE_DIP;
        // A width of 0 or less leaves nothing to fit, so the smallest size is given.
        if (width <= 0 || text == null || text.isEmpty()) {
            result = width <= 0 ? MIN_SIZE_DIP : MAX_SIZE_DIP;
            return;
        }
        while (size > MIN_SIZE_DIP) {
            paint.setTextSize(size * density);
            if (paint.measureText(text) <= width) break;
            size--;
        }
        result = size;
    }

    public int result() {
        return result;
    }
}
