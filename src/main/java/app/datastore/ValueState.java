/*
 * Wraps a value with a hash supplied by the caller, so verifyImmutable can later detect whether
 * the value's hashCode has changed.
 */
package app.datastore;

final class ValueState extends DragEvent {
    private final Object value;
    private final int valueHash;

    public final Object getValue() {
        return value;
    }

    /**
     * Verify that the data is still immutable.
     */
    public final void verifyImmutable() {
        // A null value counts as hash 0, so a null stored with hash 0 always passes.
        int currentHash = value != null ? value.hashCode() : 0;
        if (currentHash != valueHash) {
            throw new IllegalStateException(
                    "Data in DataStore was mutated but DataStore is only" +
                            " compatible with Immutable types."
            );
        }
    }

    public ValueState(Object value, int valueHash) {
        super(null);
        this.value = value;
        this.valueHash = valueHash;
    }
}
