/*
 * Extends CallableMember with flags for function modifiers such as operator, inline and suspend.
 */
package app.reflect;

import kotlin.Function;

public interface FunctionMember extends CallableMember, Function {
    boolean isOperator();

    boolean isInline();

    boolean isInfix();

    boolean isExternal();

    boolean isSuspend();
}
