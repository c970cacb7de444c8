/*
 * A linear layout that lets an outside listener override focus search. focusSearch asks the
 * registered listener first and falls back to the normal LinearLayout search only when no listener
 * is set or the listener returns null.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NavigationContentLayout extends LinearLayout {
    /**
     * Null until setOnFocusSearchListener is called; setting it back to null restores plain
     * LinearLayout focus search.
     */
    private OnFocusSearchListener focusSearchListener;

    public interface OnFocusSearchListener {
        View findNextFocus(View focused, int direction);
    }

    public interface OnChildFocusListener {
    }

    public NavigationContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (focusSearchListener != null) {
            View next = focusSearchListener.findNextFocus(focused, direction);
            // A non-null answer wins outright, even over a closer view that the default search
            // would pick.
            if (next != null) {
                return next;
            }
        }

        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    public void setOnChildFocusListener(OnChildFocusListener l) {
    }

    public void setOnFocusSearchListener(OnFocusSearchListener l) {
        // Replaces any earlier listener; only one can be registered at a time.
        focusSearchListener = l;
    }

}
