/*
 * Provider of a raw, untyped list of items.
 */
package app.search;

import java.util.List;

public interface ListSource {
    List getItems();
}
