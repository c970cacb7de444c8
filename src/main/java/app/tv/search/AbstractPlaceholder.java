/*
 * Abstract class with no members, usable only as a base type.
 */
package app.tv.search;

public abstract class AbstractPlaceholder {
}
