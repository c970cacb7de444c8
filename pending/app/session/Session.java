/*
 * Session contract that adds a scope, an execute step and close.
 */
package app.session;

import a3.Scope;
import a3.SessionBase;

public interface Session extends SessionBase {

    Scope getScope();

    void execute();

    void close();
}
