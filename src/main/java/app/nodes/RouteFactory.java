/*
 * Log factory that returns a new StartSessionLog each time create is called.
 */
package app.nodes;

import com.microsoft.appcenter.analytics.ingestion.models.StartSessionLog;
import com.microsoft.appcenter.ingestion.models.json.AbstractLogFactory;

public class RouteFactory extends AbstractLogFactory {

    @Override
    public StartSessionLog create() {
        return new StartSessionLog();
    }
}
