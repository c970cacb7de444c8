/*
 * Widget provider for code 4, matching InspectorWidgetConfigurationActivity.
 */
package yo.widget.inspector;

import app.widget.WidgetProvider;

public class InspectorWidgetProvider extends WidgetProvider {
    public InspectorWidgetProvider() {
        super(4);
    }
}
