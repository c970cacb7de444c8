/*
 * Maps an integer code to the WidgetSettings.WidgetTheme whose getCode matches it, scanning
 * values() in declaration order and taking the first match.
 */
package yo.widget;

public abstract class WidgetTypeLookup {

    private static final WidgetSettings.WidgetTheme findByValue(int value) {
        WidgetSettings.WidgetTheme[] themes = WidgetSettings.WidgetTheme.values();
        int length = themes.length;
        WidgetSettings.WidgetTheme found = null;

        for (int i = 0; i < length; ++i) {
            WidgetSettings.WidgetTheme theme = themes[i];
            if (theme.getCode() == value) {
                found = theme;
                break;
            }
        }

        if (found == null) {
            // Throws Error rather than an exception for an unknown code, so catch blocks for
            // Exception do not stop it.
            throw new Error("Unknown value " + value);
        } else {
            return found;
        }
    }

    public static final WidgetSettings.WidgetTheme fromValue(int value) {
        return findByValue(value);
    }
}
