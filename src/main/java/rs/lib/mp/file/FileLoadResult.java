/*
 * Immutable pair of loaded text and an RsError; either may be null, since the constructor stores
 * its arguments without checks.
 */
package rs.lib.mp.file;

import rs.lib.mp.RsError;

public final class FileLoadResult {
    private final RsError error;
    private final String text;

    public FileLoadResult(String text, RsError error) {
        this.text = text;
        this.error = error;
    }

    public final RsError getError() {
        return this.error;
    }

    public final String getText() {
        return this.text;
    }
}
