/*
 * Widget provider for code 1, matching MiniWidgetConfigurationActivity.
 */
package yo.widget.small;

import app.widget.WidgetProvider;

public class MiniWidgetProvider extends WidgetProvider {
    public MiniWidgetProvider() {
        super(1);
    }
}
