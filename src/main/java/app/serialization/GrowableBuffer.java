package app.serialization;

public abstract class GrowableBuffer {

    public abstract int size();

    public abstract Object getValue();

    // Default-argument bridge: bit 0 of mask means the capacity was omitted and defaults to size() + 1
    public static void ensureCapacity$default(GrowableBuffer growableBuffer, int requiredCapacity, int mask, Object obj) { 
        // A non-null last argument marks a super call, which this bridge always rejects.
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: ensureCapacity");
        }
        // For example, with size() 4 and bit 0 set, capacity 5 is requested.
        growableBuffer.ensureCapacity((mask & 1) != 0 ? growableBuffer.size() + 1 : requiredCapacity);
    }

    public abstract void ensureCapacity(int requiredCapacity);
}
