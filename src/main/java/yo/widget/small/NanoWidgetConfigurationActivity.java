/*
 * Configuration screen for widget code 2, the code NanoWidgetProvider uses; it sets only
 * showPreview.
 */
package yo.widget.small;

import app.widget.WidgetConfigActivity;
import app.widget.WidgetConfiguration;

public class NanoWidgetConfigurationActivity extends WidgetConfigActivity {
    public NanoWidgetConfigurationActivity() {
        super(2);
        WidgetConfiguration configuration = new WidgetConfiguration();
        configuration.showPreview = true;
        this.setConfigurationState(configuration);
    }
}
