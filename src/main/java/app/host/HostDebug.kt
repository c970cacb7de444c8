package app.host

/** The host's debug switch: on, the host's start-up and its workers log what they do. */
object HostDebug {
    @JvmField
    var enabled = false
}
