/*
 * Abstract sink whose subclasses handle a whole byte array per call.
 */
package app.download;

public abstract class ByteProcessor {
    public abstract void process(byte[] bytes);
}
