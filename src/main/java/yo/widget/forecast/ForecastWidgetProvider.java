/*
 * Widget provider for code 3, matching ForecastWidgetConfigurationActivity.
 */
package yo.widget.forecast;

import app.widget.WidgetProvider;

public class ForecastWidgetProvider extends WidgetProvider {
    public ForecastWidgetProvider() {
        super(3);
    }
}
