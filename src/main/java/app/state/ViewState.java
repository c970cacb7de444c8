package app.state;

/**
 * Base holder of per-view flags; subclasses supply only the title.
 */
public abstract class ViewState {
    /** The row's own id, set once when the row is made. */
    public String id;
    public boolean enabled;
    public boolean selected;
    public boolean visible;
    public boolean loaded;
    public boolean changed;

    public abstract String getTitle();
}
