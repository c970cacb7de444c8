package app.schema;

import r2.BaseEvent;

/**
 * Event type with the fixed type string "commonSchemaEvent".
 */
public class CommonSchemaEvent extends BaseEvent {
    public CommonSchemaEvent() {
    }

    @Override
    public String getType() {
        return "commonSchemaEvent";
    }
}
