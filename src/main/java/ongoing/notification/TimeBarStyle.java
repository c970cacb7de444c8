/*
 * Holds display options for the forecast time bar: colors, sizes, theme name, cell layout id, icon
 * offset, and flags for the offer and the fixed "+25" temperature. The constructor sets defaults,
 * and equals compares every declared field.
 */
package ongoing.notification;

public class TimeBarStyle {
    public boolean showTime;
    public Integer backgroundColor;
    public boolean showTemperature = true;
    public int textAlpha;
    public int textSize;
    public int margin;
    public boolean showPlus25;

    public float alpha;
    public String themeName;
    public int rowHeight;
    public int lineSpacing;
    public int cellCount;

    public boolean hasOffer;
    public int offerColor;

    public TimeBarStyle() {
        // defaults
        this.showTime = true;
        // Defaults to 0 rather than null, so tintCells does apply a color (fully transparent as an
        // ARGB int) unless the field is set to null.
        this.backgroundColor = 0;
        this.showTemperature = true;
        this.textAlpha = 75;
        this.textSize = 12;
        this.margin = 10;
    }

    public Integer textColor;

    /**
     * Layout resource of a single cell.
     */
    public int nowColorIndex;

    public int iconIdOffset;

    @Override
    public boolean equals(Object o) {
        // super.equals is identity; other instances compare field by field.
        if (super.equals(o)) return true;
        TimeBarStyle other = (TimeBarStyle)o;
        boolean equal = this.textAlpha == other.textAlpha;
        equal &= this.textSize == other.textSize;
        equal &= this.margin == other.margin;
        equal &= this.showTemperature == other.showTemperature;
        equal &= this.showPlus25 == other.showPlus25;
        // Compared with ==, so a NaN alpha never matches and 0.0 equals -0.0.
        equal &= this.alpha == other.alpha;
        equal &= this.hasOffer == other.hasOffer;
        equal &= this.offerColor == other.offerColor;

        // Both null counts as equal; if both are present they are compared by content, and if only
        // one is null they differ.
        boolean sameStr = this.themeName == other.themeName;
        if (this.themeName != null && other.themeName != null) {
            sameStr = this.themeName.equals(other.themeName);
        }
        equal &= sameStr;
        equal &= this.nowColorIndex == other.nowColorIndex;
        equal &= this.rowHeight == other.rowHeight;
        equal &= this.lineSpacing == other.lineSpacing;
        equal &= this.cellCount == other.cellCount;
        // Same rule for the Integer: equal when both are null, compared by int value when both are
        // present, unequal when only one is null.
        boolean sameColor = this.backgroundColor == other.backgroundColor;
        if (this.backgroundColor != null && other.backgroundColor != null) {
            sameColor = this.backgroundColor.intValue() == other.backgroundColor ;
        }
        equal &= sameColor;
        equal &= this.showTime == other.showTime;
        boolean sameTextColor = this.textColor == other.textColor;
        if (this.textColor != null && other.textColor != null) {
            sameTextColor = this.textColor.intValue() == other.textColor;
        }
        equal &= sameTextColor;
        equal &= this.iconIdOffset == other.iconIdOffset;
        return equal;
    }
}
