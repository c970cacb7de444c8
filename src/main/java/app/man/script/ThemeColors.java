/*
 * Holds many fixed int tables and two mutable ints behind an eagerly created singleton. Every
 * getter returns the shared static array itself, so writing into one alters it for all callers.
 * The tables range from one entry to twenty-six, and an index past an array's length throws
 * ArrayIndexOutOfBoundsException.
 */
package app.man.script;

/**
 * Defines theme colors.
 */
public final class ThemeColors {
    public static final ThemeColors instance = new ThemeColors();
    /**
     * Static but not final, so code in this class may reassign it; getBackground reads the current
     * value on every call.
     */
    private static int background = 14525536;
    private static int foreground = 13356227;
    /**
     * Has 26 entries in runs of repeated values; for example, indices 0 to 6 all hold 2827292.
     */
    private static final int[] dayPanelColors = new int[]{2827292, 2827292, 2827292, 2827292, 2827292, 2827292, 2827292, 15130045, 15130045, 15130045, 15130045, 15130045, 15130045, 8676141, 8676141, 8676141, 8676141, 8676141, 13356227, 13356227, 11448231, 8142080, 11103281, 11103281, 15501368, 15501368};
    /**
     * Starts with the same values as panelBorderColors, which adds two entries before 7626040. The
     * two arrays are separate objects.
     */
    private static final int[] nightPanelColors = new int[]{3158064, 3158064, 3158064, 3158064, 5592405, 5592405, 8947848, 8947848, 7626040, 9925950, 11379086};
    private static final int[] textColors = new int[]{15658734, 15658734, 15658734, 15658734, 5263440, 8487040, 7362883, 5211980, 7048775, 3096176, 4417954, 9570832, 12887407, 14996321, 13863510};
    private static final int[] iconColors = new int[]{15658734, 3691614, 4607323, 8487554, 4276545, 7296072};
    private static final int[] panelBorderColors = new int[]{3158064, 3158064, 3158064, 3158064, 5592405, 5592405, 8947848, 8947848, 4345922, 4808058, 7626040, 9925950, 11379086};
    /**
     * Two entries, as in dividerColors, so the valid indices are 0 and 1.
     */
    private static final int[] switchColors = new int[]{16777215, 11379086};
    private static final int[] dividerColors = new int[]{3158064, 16005433};
    private static final int[] chipColors = new int[]{14737632, 5263440, 13863510, 3887496, 5205070};
    private static final int[] tabColors = new int[]{5592405, 5592405, 5592405, 5592405, 7754272, 3818068, 4412513, 5465202};
    private static final int[] buttonColors = new int[]{1052688, 1052688, 15658734, 15658734, 15658734, 15658734, 14007441, 14007441};
    /**
     * Single entry, so only index 0 is valid; fadeColors is likewise one entry long.
     */
    private static final int[] toggleColors = new int[]{1052688};
    /**
     * Same contents as chipColors but a distinct array, so writing into one leaves the other
     * unchanged.
     */
    private static final int[] headerColors = new int[]{14737632, 5263440, 13863510, 3887496, 5205070};
    private static final int[] sectionColors = new int[]{559240, 559240, 559240, 559240, 4276545, 4276545, 4276545, 1794607, 4476288, 7095312};
    private static final int[] rowColors = new int[]{9536346, 6715497, 6840892, 4739130};
    private static final int[] fadeColors = new int[]{15658734};
    private static final int[] scrollColors = new int[]{5397657, 3096176, 8037566, 2907772, 14845831};

    public final int[] getTextColors() {
        return textColors;
    }

    public final int[] getDividerColors() {
        return dividerColors;
    }

    public final int[] getScrollColors() {
        return scrollColors;
    }

    public final int[] getFadeColors() {
        return fadeColors;
    }

    public final int[] getNightPanelColors() {
        return nightPanelColors;
    }

    public final int[] getToggleColors() {
        return toggleColors;
    }

    public final int[] getPanelBorderColors() {
        return panelBorderColors;
    }

    public final int getBackground() {
        return background;
    }

    public final int[] getDayPanelColors() {
        return dayPanelColors;
    }

    public final int[] getRowColors() {
        return rowColors;
    }

    public final int[] getTabColors() {
        return tabColors;
    }

    public final int[] getChipColors() {
        return chipColors;
    }

    public final int[] getHeaderColors() {
        return headerColors;
    }

    public final int[] getButtonColors() {
        return buttonColors;
    }

    public final int[] getSwitchColors() {
        return switchColors;
    }

    public final int[] getSectionColors() {
        return sectionColors;
    }

    public final int[] getIconColors() {
        return iconColors;
    }

    private ThemeColors() {
    }
}
