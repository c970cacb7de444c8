/*
 * Declares a named declaration container that can test whether a given value matches it.
 */
package app.reflect;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KDeclarationContainer;

public interface NamedDescriptor extends KDeclarationContainer, KAnnotatedElement {
    boolean matches(Object value);

    String getName();
}
