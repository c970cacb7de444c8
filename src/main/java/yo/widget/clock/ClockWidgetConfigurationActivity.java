/*
 * Configuration screen for widget code 5, the code ClockWidgetProvider uses, with both controls
 * and preview shown.
 */
package yo.widget.clock;

import app.widget.WidgetConfigActivity;
import app.widget.WidgetConfiguration;

public final class ClockWidgetConfigurationActivity extends WidgetConfigActivity {
    public ClockWidgetConfigurationActivity() {
        super(5);
        WidgetConfiguration configuration = new WidgetConfiguration();
        configuration.showControls = true;
        configuration.showPreview = true;
        this.setConfigurationState(configuration);
    }
}
