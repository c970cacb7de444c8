package menu;

/**
 * Listener interface for menu action dispatch.
 */
public interface MenuActionListener {
    /**
     * Receives an action type code; meaning of values is defined by callers.
     */
    void onAction(int type);
    void onMenuClosed();
}
