/*
 * Configuration screen for widget code 1, the code MiniWidgetProvider uses; it sets only
 * showPreview.
 */
package yo.widget.small;

import app.widget.WidgetConfigActivity;
import app.widget.WidgetConfiguration;

public class MiniWidgetConfigurationActivity extends WidgetConfigActivity {
    public MiniWidgetConfigurationActivity() {
        super(1);
        WidgetConfiguration configuration = new WidgetConfiguration();
        configuration.showPreview = true;
        this.setConfigurationState(configuration);
    }
}
