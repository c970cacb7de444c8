/*
 * Package-private abstract subclass of IteratorBase with no added members.
 */
package app.flow;

abstract class FlowOpsBase extends IteratorBase {
}
