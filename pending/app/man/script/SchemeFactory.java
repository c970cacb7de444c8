package app.man.script;

import creature.ColorScheme;
import creature.CreatureContext;

public abstract class SchemeFactory {
    /**
     * Each implementation builds a scheme from the given creature context.
     */
    public abstract ColorScheme createScheme(CreatureContext ct);
}
