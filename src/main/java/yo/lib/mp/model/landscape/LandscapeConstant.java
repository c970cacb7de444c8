/*
 * Groups shared landscape id strings and the default landscape version; every member is a static
 * constant, even though an INSTANCE also exists.
 */
package yo.lib.mp.model.landscape;

public final class LandscapeConstant {
    /**
     * These ids start with "#", unlike the file URLs that the file landscape task produces.
     */
    public static final String ID_LANDSCAPE_GLOBAL = "#global";
    public static final String ID_LANDSCAPE_RANDOM = "#random";
    public static final String ID_TEMP = "#temp";
    public static final LandscapeConstant INSTANCE = new LandscapeConstant();
    public static final int LANDSCAPE_DEFAULT_VERSION = 1;

    private LandscapeConstant() {
    }
}
