package app.reflect;

public interface NamedDescriptor extends DeclarationContainer, ReflectElement {
    /**
     * Takes any Object, so implementations must handle unrelated types and null.
     */
    boolean matches(Object value);

    String getName();
}
