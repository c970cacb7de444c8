/*
 * Adds nothing beyond the two ChangeListener methods; it only names that role.
 */
package app.listeners;

public interface TransactionScope extends ChangeListener {
}
