/*
 * Creates EventLog instances and turns one event log into common schema events, one per
 * transmission target token. Each event gets the log's name, part A data built for its token, the
 * log's typed properties as common schema data, and the log's tag. The events are collected in a
 * linked list in token order.
 */
package app.nodes;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

import app.schema.CommonSchemaEvent;

import com.microsoft.appcenter.analytics.ingestion.models.EventLog;
import com.microsoft.appcenter.ingestion.models.Log;
import com.microsoft.appcenter.ingestion.models.json.AbstractLogFactory;
import com.microsoft.appcenter.ingestion.models.one.CommonSchemaDataUtils;
import com.microsoft.appcenter.ingestion.models.one.PartAUtils;

public class GroupFactory extends AbstractLogFactory {

    @Override
    public Collection toCommonSchemaLogs(Log node) {
        Collection result = new LinkedList<>();
        // One group per id in node.getTransmissionTargetTokens(); an empty set yields an empty collection.
        for (String groupId : (Set<String>) node.getTransmissionTargetTokens()) {
            CommonSchemaEvent group = new CommonSchemaEvent();
            // Throws ClassCastException unless node is an EventLog.
            EventLog parent = (EventLog) node;
            PartAUtils.setName(group, parent.getName());
            PartAUtils.addPartAFromLog(node, group, groupId);
            CommonSchemaDataUtils.addCommonSchemaData(parent.getTypedProperties(), group);
            result.add(group);
            // The tag is set after the add, which still works because the list holds a reference
            // to the same event object.
            group.setTag(node.getTag());
        }
        return result;
    }

    @Override
    public EventLog create() {
        return new EventLog();
    }
}
