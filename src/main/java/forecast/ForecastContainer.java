/*
 * Holds three rows of child cells (day cells, time bar cells and one optional extra cell) and
 * assembles them into a single RemoteViews tree. Callers add cells and set flags first;
 * buildRemoteViews then asks each child for its own views, in the order the children were added,
 * and appends them to the matching row. The container layout comes from setLayoutId, which here
 * stores a separate field instead of the inherited layoutId.
 */
package forecast;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import v4.AppContext;
import v4.Logger;
import yo.app.R;

public class ForecastContainer extends ForecastCell {
    private static final int timeBarRowId  = R.id.timeBar_row;
    private static final int forecastRowId = R.id.forecast_row1;
    private static final int additionalRowId  = R.id.additional_row;
    private boolean timeBarVisible;
    private List dayCells = new ArrayList();
    private Context appContext;
    private List timeBarCells;
    private ForecastCell additionalCell;
    private int containerLayoutId;

    public ForecastContainer() {
        this.timeBarCells = new ArrayList();
        this.appContext = AppContext.getInstance().getContext();
    }

    @Override
    public RemoteViews buildRemoteViews() {
        long t = System.currentTimeMillis();
        Context context = this.appContext;
        RemoteViews v = new RemoteViews(context.getPackageName(), containerLayoutId);
        // Each row is emptied before appending, so only the cells held here appear, whatever
        // children the layout itself declares.
        v.removeAllViews(forecastRowId);
        v.removeAllViews(timeBarRowId);
        v.removeAllViews(additionalRowId);
        Logger.log("ForecastContainerView", "getRemoteViews: dayCellCount=%d", dayCells.size());
        int count = dayCells.size();
        for(int i = 0; i < count; i++) {
            ForecastCell cell = (ForecastCell) dayCells.get(i);
            RemoteViews rv = cell.buildRemoteViews();
            v.addView(forecastRowId, rv);
        }
        // The time bar row's visibility follows the flag, but its cells are still built and added
        // while it is hidden.
        v.setViewVisibility(timeBarRowId, timeBarVisible ? View.VISIBLE : View.GONE);
        count = timeBarCells.size();

        for(int i = 0; i < count; i++) {
            ForecastCell cell = (ForecastCell) timeBarCells.get(i);
            RemoteViews rv = cell.buildRemoteViews();
            v.addView(timeBarRowId, rv);
        }
        // The extra row is shown exactly when an extra cell is set.
        boolean additionalRowVisible = additionalCell != null;
        v.setViewVisibility(additionalRowId, additionalRowVisible ? View.VISIBLE : View.GONE);
        if (additionalRowVisible) {
            ForecastCell cell = additionalCell;
            RemoteViews rv = cell.buildRemoteViews();
            v.addView(additionalRowId, rv);
        }

        if (Logger.debugEnabled) Logger.log("ForecastContainerView", "getRemoteViews: day cells finished in %d ms", System.currentTimeMillis() - t);
        if (Logger.debugEnabled) Logger.log("ForecastContainerView", "getRemoteViews: finished in %d ms", System.currentTimeMillis() - t);
        return v;
    }

    @Override
    public void setLayoutId(int layoutId) {
        this.containerLayoutId = layoutId;
    }

    public void addDayCell(ForecastCell cell) {
        dayCells.add(cell);
    }

    public void addTimeBarCell(ForecastCell cell) {
        timeBarCells.add(cell);
    }

    /**
     * The extra cell is not cleared here; pass null to setAdditionalCell to remove it.
     */
    public void clearCells() {
        dayCells.clear();
        timeBarCells.clear();
    }

    public void setAdditionalCell(ForecastCell cell) {
        additionalCell = cell;
    }

    public void setTimeBarVisible(boolean value) {
        timeBarVisible = value;
    }
}
