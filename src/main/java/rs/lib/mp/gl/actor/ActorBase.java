/*
 * Empty abstract base type with no members or behaviour.
 */
package rs.lib.mp.gl.actor;

public abstract class ActorBase {
}
