/*
 * Grid position (index and count) fixed at construction, with a Street segment and an Avenue slice
 * attached later. Both start null, and the slice has a setter but no getter.
 */
package app.street;

public final class GridCell {

    private int index;
    private int count;
    private Street segment;
    private Avenue slice;

    public GridCell(int index, int count) {
        this.index = index;
        this.count = count;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getCount() {
        return this.count;
    }

    public final Street getSegment() {
        return this.segment;
    }

    public final void setSegment(Street streetSegment) {
        this.segment = streetSegment;
    }

    public final void setSlice(Avenue avenue) {
        this.slice = avenue;
    }
}
