/*
 * Empty abstract class declaring no fields or methods.
 */
package app.settings2;

public abstract class SettingsBase {
}
