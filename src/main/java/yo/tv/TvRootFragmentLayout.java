/*
 * A frame layout that hands focus decisions to two optional listeners. One can override the next
 * view chosen by a focus search. The other can take over how focus enters the layout and is told
 * whenever a child gains focus. Both are null until set; with no focus search listener, or a null
 * answer from it, the normal FrameLayout search applies.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TvRootFragmentLayout extends FrameLayout {

    public interface OnFocusSearchListener {
        View findNextFocus(View focused, int direction);
    }

    public interface OnChildFocusListener {
        boolean handleRequestFocusInDescendants(int direction, Rect previouslyFocusedRect);

        void handleRequestChildFocus(View child, View focused);
    }
    private OnFocusSearchListener focusSearchListener;

    private OnChildFocusListener childFocusListener;

    public TvRootFragmentLayout(Context context, AttributeSet attrs) {
        // Passes a defStyle of 0, so no default style attribute is applied.
        this(context, attrs, 0);
    }

    public TvRootFragmentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (focusSearchListener != null) {
            View next = focusSearchListener.findNextFocus(focused, direction);
            if (next != null) {
                return next;
            }
        }

        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (childFocusListener != null) {
            // When a child focus listener is set, it fully replaces the default choice of which
            // descendant takes focus; its return value tells the framework whether focus was
            // taken.
            return childFocusListener.handleRequestFocusInDescendants(direction, previouslyFocusedRect);
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // The super call runs first, so the framework has already recorded the new focused child
        // before the listener is told.
        super.requestChildFocus(child, focused);
        if (childFocusListener != null) {
            childFocusListener.handleRequestChildFocus(child, focused);
        }
    }

    public void setOnChildFocusListener(OnChildFocusListener l) {
        // Replaces any earlier listener; passing null restores the default descendant focus
        // behaviour.
        childFocusListener = l;
    }

    public void setOnFocusSearchListener(OnFocusSearchListener l) {
        focusSearchListener = l;
    }

}
