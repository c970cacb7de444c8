/*
 * Provides one shared instance of this DragEvent subclass, built with a null argument.
 */
package app.datastore;

final class AbsentState extends DragEvent {
    public static final AbsentState INSTANCE = new AbsentState();

    private AbsentState() {
        super(null);
    }
}
