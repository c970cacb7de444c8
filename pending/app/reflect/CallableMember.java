package app.reflect;

import java.util.List;
import java.util.Map;

public interface CallableMember extends ReflectElement {
    List getTypeParameters();
    boolean isFinal();
    boolean isOpen();
    boolean isAbstract();
    Visibility getVisibility();
    List getParameters();
    Object call(Object... args);
    ReflectType getReturnType();
    /**
     * Arguments come keyed in a raw Map, not as the positional varargs of call.
     */
    Object callBy(Map args);
}
