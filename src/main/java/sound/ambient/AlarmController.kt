package sound.ambient

/**
 * The host's alarm controller: made once at start-up and kept for the app's life as
 * Host.alarmController. Its callers only create and keep it.
 */
class AlarmController
