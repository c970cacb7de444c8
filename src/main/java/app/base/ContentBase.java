/*
 * Empty abstract type; subclasses inherit only Object's members from it.
 */
package app.base;

public abstract class ContentBase {
}
