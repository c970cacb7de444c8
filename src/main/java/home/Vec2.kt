package home

import android.content.res.Configuration
import rs.lib.mp.event.Event

/**
 * The event an activity sends when its configuration changes; it carries the new configuration.
 */
class Vec2(val configuration: Configuration) : Event("configurationChange")
