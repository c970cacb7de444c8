/*
 * Configuration screen for widget code 3, the code ForecastWidgetProvider uses; it sets only
 * showControls.
 */
package yo.widget.forecast;

import app.widget.WidgetConfigActivity;
import app.widget.WidgetConfiguration;

public class ForecastWidgetConfigurationActivity extends WidgetConfigActivity {
    public ForecastWidgetConfigurationActivity() {
        super(3);
        WidgetConfiguration configuration = new WidgetConfiguration();
        configuration.showControls = true;
        this.setConfigurationState(configuration);
    }
}
