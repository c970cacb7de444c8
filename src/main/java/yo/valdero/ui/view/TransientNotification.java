/*
 * A vertical linear layout that inflates the transient notification content into itself. It can
 * switch between two backgrounds made from the same notification drawable: one tinted with
 * ColorIds.notificationTint and one tinted with a fixed ARGB value. It starts with the tinted one.
 * onInterceptTouchEvent returns true for every event, so touches stop at this layout and never
 * reach the inflated children. Its own touch listener returns false, which leaves each event to
 * the layout's default touch handling.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import app.resources2.ColorIds;
import app.resources2.IconIds;
import app.resources2.MenuIds;

public class TransientNotification extends LinearLayout implements View.OnTouchListener {

    private Drawable tintedBackground;
    private Drawable plainBackground;

    public TransientNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated content directly to this layout, so it becomes the layout's
        // children.
        inflater.inflate(MenuIds.transientNotification, this, true);
        setOnTouchListener(this);

        // Both backgrounds are tinted copies of the same drawable
        Drawable drawable = ContextCompat.getDrawable(getContext(), IconIds.notificationBackground);
        // Separate newDrawable instances keep the two tints from overwriting each other or the
        // drawable they are copied from.
        tintedBackground = DrawableCompat.wrap(drawable.getConstantState().newDrawable());
        DrawableCompat.setTint(tintedBackground, ContextCompat.getColor(getContext(), ColorIds.notificationTint));

        plainBackground = DrawableCompat.wrap(drawable.getConstantState().newDrawable());
        // A fixed color literal rather than a color resource, so it does not follow resource or
        // theme changes.
        DrawableCompat.setTint(plainBackground, 0xff4e0c14);

        // The tinted background is shown first; showPlainBackground and showTintedBackground swap
        // between the two prepared instances without building new ones.
        ViewCompat.setBackground(this, tintedBackground);
    }

    public void showTintedBackground() {
        ViewCompat.setBackground(this, tintedBackground);
    }

    public void showPlainBackground() {
        ViewCompat.setBackground(this, plainBackground);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }
}
