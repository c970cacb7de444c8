/*
 * Describes a callable declaration by its type parameters, modifiers, visibility, parameters and
 * return type, and invokes it with positional arguments or with a map.
 */
package app.reflect;

import java.util.List;
import java.util.Map;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KType;

public interface CallableMember extends KAnnotatedElement {
    List getTypeParameters();
    boolean isFinal();
    boolean isOpen();
    boolean isAbstract();
    Visibility getVisibility();
    List getParameters();
    Object call(Object... args);
    KType getReturnType();
    Object callBy(Map args);
}
