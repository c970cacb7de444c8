/*
 * An empty abstract base type with no members.
 */
package mirivo;

abstract public class PhotoBase {
}
