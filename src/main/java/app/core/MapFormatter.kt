/*
 * Renders each entry as a "key: value" line; a non-String key or value makes the cast throw.
 */
package app.core

fun formatMap(map: Map<*, *>): String {
  return map.entries.fold("") { acc, entry ->
    acc + "${entry.key as String}: ${entry.value as String}\n"
  }
}
