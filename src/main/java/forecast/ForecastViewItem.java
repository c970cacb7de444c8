/*
 * Declares an empty abstract type with no state or behavior of its own.
 */
package forecast;

public abstract class ForecastViewItem {}
