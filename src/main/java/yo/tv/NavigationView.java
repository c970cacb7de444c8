package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root view of R.layout.navigation_fragment. It knows its fragment, so focus coming into the
 * navigation returns to the location row that had it, or else goes to the location list.
 */
public class NavigationView extends FrameLayout {
    public NavigationFragment fragment;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (fragment != null) {
            View focused = fragment.getFocusedViewOrNull();
            if (focused != null && focused.isAttachedToWindow() && focused.requestFocus(direction)) {
                return true;
            }
            View list = fragment.getLocationListView();
            if (list != null && list.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
