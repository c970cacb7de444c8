/*
 * Configuration screen for widget code 4, the code InspectorWidgetProvider uses, with both
 * controls and preview shown.
 */
package yo.widget.inspector;

import app.widget.WidgetConfigActivity;
import app.widget.WidgetConfiguration;

public class InspectorWidgetConfigurationActivity extends WidgetConfigActivity {
    public InspectorWidgetConfigurationActivity() {
        super(4);
        WidgetConfiguration configuration = new WidgetConfiguration();
        configuration.showControls = true;
        configuration.showPreview = true;
        this.setConfigurationState(configuration);
    }
}
