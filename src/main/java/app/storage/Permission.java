/*
 * Two permission kinds, each with a lowercase label string, with all entries kept in an
 * EnumEntries list.
 */
package app.storage;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Permission {
    STORAGE("storage"),
    LOCATION("location");

    private static final EnumEntries LOOKUP = EnumEntriesKt.enumEntries(values());

    private final String label;

    Permission(String label) {
        this.label = label;
    }
}
