/*
 * Widget provider for code 2, matching NanoWidgetConfigurationActivity.
 */
package yo.widget.small;

import app.widget.WidgetProvider;

public class NanoWidgetProvider extends WidgetProvider {
    public NanoWidgetProvider() {
        super(2);
    }
}
