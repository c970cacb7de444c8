package app.datastore;

/**
 * Base of the data store's state markers: AbsentState (nothing read yet) and ValueState (the
 * value read, with its hash at store time). Subclasses pass null for the constructor's marker
 * argument, which carries nothing.
 */
abstract class DragEvent {
    DragEvent(Object marker) {
    }
}
