/*
 * Log factory that returns a new PageLog each time create is called.
 */
package app.nodes;

import com.microsoft.appcenter.analytics.ingestion.models.PageLog;
import com.microsoft.appcenter.ingestion.models.json.AbstractLogFactory;

public class TrackFactory extends AbstractLogFactory {

    @Override
    public PageLog create() {
        return new PageLog();
    }
}
