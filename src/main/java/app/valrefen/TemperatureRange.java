/*
 * Immutable record of a start time and an end time with the temperature at each. getTempSpan gives
 * the size of the change regardless of direction.
 */
package app.valrefen;

/**
 * Represents a temperature change over a specific time range.
 */
public final class  TemperatureRange {
    private final long startTime;
    private final float startTemp;
    private final long endTime;
    private final float endTemp;

    /**
     * No order between startTime and endTime is checked, so the end may come before the start.
     */
    public TemperatureRange(long startTime, float startTemp, long endTime, float endTemp) {
        this.startTime = startTime;
        this.startTemp = startTemp;
        this.endTime = endTime;
        this.endTemp = endTemp;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final float getStartTemp() {
        return startTemp;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final float getEndTemp() {
        return endTemp;
    }

    /**
     * Absolute difference between start and end temperatures.
     */
    public final float getTempSpan() {
        // For example, 12 to 5 and 5 to 12 both give 7.
        return Math.abs(startTemp - endTemp);
    }
}
