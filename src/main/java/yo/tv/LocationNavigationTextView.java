/*
 * A navigation text label that scales and fades with its selected state rather than its focus,
 * using a FocusScaler with fading enabled at 0.3 alpha. The pivot sits at the left edge and
 * vertical middle, so the scaled text grows rightward from its start.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import tvui.FocusScaler;

public class LocationNavigationTextView extends TextView {
    private boolean selected;
    private final FocusScaler focusScaler = new FocusScaler(this, 1.4f, 120);

    public LocationNavigationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        focusScaler.fadeEnabled = true;
        focusScaler.fadedAlpha = 0.3f;
        focusScaler.update(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean value) {
        // Caching the selected state means repeated calls with the same value do not re-run the
        // scaler.
        if (selected == value) return;
        selected = value;
        focusScaler.update(value, false);
    }
}
