/*
 * Lists four visibility levels and keeps them in an EnumEntries list built from values().
 */
package app.reflect;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    private static final EnumEntries allValues = EnumEntriesKt.enumEntries(values());
}
