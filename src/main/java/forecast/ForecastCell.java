/*
 * Holds the state every forecast cell shares: colors, alpha, background image, hidden flag and
 * layout id, which subclasses read when they build their RemoteViews in buildRemoteViews.
 */
package forecast;

import android.content.Context;
import android.widget.RemoteViews;

import v4.AppContext;

public abstract class ForecastCell {
    protected Context context;

    public int color;

    public int textColor;

    /**
     * A fraction from 0 to 1; subclasses scale it by 255 for the image alpha.
     */
    public float alpha;

    public int imageResId;

    protected boolean useImage;

    protected boolean hidden;

    protected int layoutId;

    /**
     * The defaults are full opacity, white text, color 0 and a visible cell.
     */
    public ForecastCell() {
        context = AppContext.getInstance().getContext();
        alpha = 1f;
        color = 0;
        textColor = 0xffffffff;
        hidden = false;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Sets whether the cell background is drawn as a tinted image instead of a plain color.
     */
    public void setUseImage(boolean useImage) {
        this.useImage = useImage;
    }

    public abstract RemoteViews buildRemoteViews();
}
