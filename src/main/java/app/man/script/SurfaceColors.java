/*
 * Holds four fixed int tables of 15, 7, 13 and 16 entries behind a singleton. The getters return
 * the shared arrays directly, so writes through them are visible to all callers.
 */
package app.man.script;

/**
 * Defines surface colors.
 */
public final class SurfaceColors {
    public static final SurfaceColors instance = new SurfaceColors();
    private static final int[] primaryColors = new int[]{5592405, 16777215, 2236962, 11945285, 12270880, 6263389, 4345922, 5397657, 3096176, 8037566, 2907772, 15835944, 12560045, 11379086, 15656837};
    private static final int[] accentColors = new int[]{3158064, 3158064, 3158064, 3158064, 11945285, 3096176, 11379086};
    /**
     * Repeated entries are separate slots: the first seven hold the same value, so indices 0
     * through 6 all give 2236962.
     */
    private static final int[] surfaceColors = new int[]{2236962, 2236962, 2236962, 2236962, 2236962, 2236962, 2236962, 4992775, 4992775, 7998219, 6490377, 14540253, 14540253};
    private static final int[] outlineColors = new int[]{559240, 559240, 559240, 559240, 4276545, 4276545, 4276545, 7951912, 7951912, 15355727, 6004825, 7052922, 13590815, 7951912, 9464723, 15847449};

    public final int[] getSurfaceColors() {
        return surfaceColors;
    }

    public final int[] getPrimaryColors() {
        return primaryColors;
    }

    public final int[] getAccentColors() {
        return accentColors;
    }

    public final int[] getOutlineColors() {
        return outlineColors;
    }

    private SurfaceColors() {
    }
}
