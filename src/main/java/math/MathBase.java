/*
 * Empty package-private abstract class that declares no members.
 */
package math;

abstract class MathBase {

}
