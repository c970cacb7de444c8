/*
 * Package-private abstract subclass of FlowSourceBase with no added members.
 */
package app.flow;

 abstract class FlowBase extends FlowSourceBase {
}
