/*
 * Adds no members to CallableMember and serves as the common supertype of the accessor interfaces.
 */
package app.reflect;

public interface CallableBase extends CallableMember {
}
