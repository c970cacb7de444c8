/*
 * Wraps a mutable time value whose string form is TimeUtils.formatTime of it.
 */
package forecast;

import app.time.TimeUtils;

public class Timestamp {
    public long timestamp;

    public Timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return TimeUtils.formatTime(timestamp);
    }
}
