/*
 * Holds top, right and bottom padding values in a mutable object with plain getters and setters;
 * it has no left padding field, and every value starts at 0.
 */
package forecast;

public final class Padding {
    private int topPadding;
    private int rightPadding;
    private int bottomPadding;

    public final int getTopPadding() {
        return this.topPadding;
    }

    public final int getRightPadding() {
        return this.rightPadding;
    }

    public final int getBottomPadding() {
        return this.bottomPadding;
    }

    public final void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    public final void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
    }

    public final void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }
}
