package yo.widget;

public abstract class WidgetTypeLookup {

    /**
     * Linear search over the enum constants; the first theme whose code matches wins.
     */
    private static final WidgetThemes.WidgetTheme findByValue(int value) {
        WidgetThemes.WidgetTheme[] themes = WidgetThemes.WidgetTheme.values();
        int length = themes.length;
        WidgetThemes.WidgetTheme found = null;

        for (int i = 0; i < length; ++i) {
            WidgetThemes.WidgetTheme theme = themes[i];
            if (theme.code == value) {
                found = theme;
                break;
            }
        }

        if (found == null) {
            // An unknown code is treated as a fatal Error rather than returning null.
            throw new Error("Unknown value " + value);
        } else {
            return found;
        }
    }

    public static final WidgetThemes.WidgetTheme fromValue(int value) {
        return findByValue(value);
    }
}
