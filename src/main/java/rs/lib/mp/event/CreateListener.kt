package rs.lib.mp.event

/** A listener that hands each event, as a [T], to [f]. */
fun <T> createListener(f: (T) -> Unit): ObjectEventListener<T> = ObjectEventListener { f(it) }

/** A listener that runs [f] on each event; the event itself is not read. */
fun createListener(f: () -> Unit): ObjectEventListener<Any?> = ObjectEventListener { f() }
