/*
 * Contract for objects that report a string identifier through getId.
 */
package app.ads.events;

public interface Identifiable {
    String getId();
}
