package app.base2;

import page.PageContent;

/**
 * Abstract factory that builds a PageContent for a given id; subclasses decide what each id maps
 * to.
 */
public abstract class ItemFactory {
    public abstract PageContent createItem(String id);
}
