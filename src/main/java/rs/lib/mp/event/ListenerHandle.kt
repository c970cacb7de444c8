package rs.lib.mp.event

// Returned when a lambda is subscribed to a signal
class ListenerHandle(private val signal: Any, private val listener: Any)
