/*
 * Widget provider for code 5, matching ClockWidgetConfigurationActivity.
 */
package yo.widget.clock;

import app.widget.WidgetProvider;

public final class ClockWidgetProvider extends WidgetProvider {
    public ClockWidgetProvider() {
        super(5);
    }
}
