/*
 * An image button in the location menu that shows its state through opacity and a FocusScaler.
 * Hidden buttons fade to alpha 0, unfocused ones to 0.3, and the focused one to full opacity with
 * the scaler in its focused state. Focus changes and setHidden both go through updateAppearance,
 * which keeps the three states in one place. Pressing left on any button except the delete button
 * hands focus to the navigation layer reached through the parent menu view.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import tvui.FocusScaler;

import yo.app.R;

public class LocationMenuButton extends ImageButton {
    /**
     * Takes precedence over focus in updateAppearance: while true the button stays at alpha 0
     * whatever its focus.
     */
    private boolean hidden = false;
    private final FocusScaler focusScaler = new FocusScaler(this, 1.2f, 120);

    public LocationMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Puts the scaler into its unfocused state before the first appearance update; this is the
        // only call that passes true as the second argument.
        focusScaler.update(false, true);
        updateAppearance();
    }

    private void updateAppearance() {
        if (hidden) {
            animate().alpha(0);
            // Returning here leaves the scaler untouched, so a hidden button that still holds
            // focus keeps its focused scale while invisible.
            return;
        }
        if (!isFocused()){
            animate().alpha(0.3f);
            focusScaler.update(false, false);
            return;
        }

        animate().alpha(1);
        focusScaler.update(true, false);
    }

    private LocationMenuView getMenuView() {
        // The parent must be a LocationMenuView; any other parent makes this cast throw
        // ClassCastException.
        return (LocationMenuView) getParent();
    }

    @Override
    public View focusSearch(int direction) {
        //move focus from the location menu button to the navigation button layer
        if (direction == View.FOCUS_LEFT && getId() != R.id.delete_button) {
            // Returns whatever view the navigation layer reports as focused, which may be null;
            // focusSearch treats null as no target to the left.
            return getMenuView().getNavigationFragment().getFocusedViewOrNull();
        }

        return super.focusSearch(direction);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateAppearance();
    }

    public void setHidden(boolean value) {
        // Skips restarting the alpha animation when the value is unchanged.
        if (hidden == value) return;
        hidden = value;
        updateAppearance();
    }
}
