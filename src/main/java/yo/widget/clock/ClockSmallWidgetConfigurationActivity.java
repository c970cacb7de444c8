/*
 * Configuration screen for widget code 6, the code ClockSmallWidgetProvider uses, with both
 * controls and preview shown.
 */
package yo.widget.clock;

import app.widget.WidgetConfigActivity;
import app.widget.WidgetConfiguration;

public final class ClockSmallWidgetConfigurationActivity extends WidgetConfigActivity {
    public ClockSmallWidgetConfigurationActivity() {
        super(6);
        WidgetConfiguration configuration = new WidgetConfiguration();
        configuration.showControls = true;
        configuration.showPreview = true;
        this.setConfigurationState(configuration);
    }
}
