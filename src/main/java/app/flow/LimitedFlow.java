/*
 * Flow that also offers take(int), returning another Flow.
 */
package app.flow;

public interface LimitedFlow extends Flow {
    Flow take(int count);
}
