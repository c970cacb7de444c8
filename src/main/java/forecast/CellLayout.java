package forecast;

/**
 * How a forecast widget lays out its cells, as ForecastViewController works it out for the
 * widget's size: the layouts of the container and of each kind of cell, the widths and counts of
 * the day cells, the number of time cells in the time row, and the colour of the selected day.
 */
public class CellLayout {
    /** True once the layout has been worked out for the current size. */
    public boolean initialized;

    public int containerLayoutId;
    public int liveDayCellLayoutId;
    public int dayCellLayoutId;
    public int timeCellLayoutId;

    /** Day cells fill the row's width instead of keeping dayCellWidth. */
    public boolean stretchCells;

    public int dayCellWidth;
    public int todayCellWidth;
    public int dayCellCount;

    /** The most cells the time row may show. */
    public int timeCellCount;

    public int selectedColor;
    public boolean showSeparator;
}
