/*
 * Abstract hook that builds a ColorScheme from a given CreatureContext.
 */
package app.man.script;

import app.street.creature.ColorScheme;
import app.street.creature.CreatureContext;

public abstract class SchemeFactory {
    public abstract ColorScheme createScheme(CreatureContext ct);
}
