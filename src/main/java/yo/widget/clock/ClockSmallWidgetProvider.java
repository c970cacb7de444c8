/*
 * Widget provider for code 6, matching ClockSmallWidgetConfigurationActivity.
 */
package yo.widget.clock;

import app.widget.WidgetProvider;

public final class ClockSmallWidgetProvider extends WidgetProvider {
    public ClockSmallWidgetProvider() {
        super(6);
    }
}
