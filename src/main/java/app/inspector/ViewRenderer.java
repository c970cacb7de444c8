/*
 * Inspector item whose view is a TextField supplied by the subclass. updateData writes the target
 * id into that field as text. Both update and updateData copy the inspector's color and alpha onto
 * it. Initialize and dispose do nothing.
 */
package app.inspector;

import app.text2.TextField;
import rs.lib.mp.pixi.DisplayObject;

public abstract class ViewRenderer extends InspectorItem {
    private final void applyColorAndAlpha() {
        getView2().setMultColor(getInspector().getColor2());
        getView2().setAlpha(getInspector().getAlpha2());
    }

    public abstract String getTargetId();

    protected abstract TextField getView2();

    @Override
    // app.inspector.InspectorItem
    public void initialize() {
    }

    @Override
    // app.inspector.InspectorItem
    public void dispose() {
    }

    @Override
    // app.inspector.InspectorItem
    public DisplayObject getView() {
        return getView2();
    }

    @Override
    // app.inspector.InspectorItem
    public void update() {
        // Refreshes only the styling; the text set by updateData is left as it is.
        applyColorAndAlpha();
    }

    @Override
    // app.inspector.InspectorItem
    public void updateData() {
        getView2().setText(getTargetId());
        applyColorAndAlpha();
    }
}
