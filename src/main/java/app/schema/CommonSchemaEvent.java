/*
 * App Center common schema log whose type is reported as "commonSchemaEvent".
 */
package app.schema;

import com.microsoft.appcenter.ingestion.models.one.CommonSchemaLog;

public class CommonSchemaEvent extends CommonSchemaLog {
    public CommonSchemaEvent() {
    }

    @Override
    public String getType() {
        return "commonSchemaEvent";
    }
}
