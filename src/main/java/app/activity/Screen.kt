package app.activity

/** Why the storage permission is asked for: the screen the request comes from. */
enum class Screen {
    SAVE_LANDSCAPE,
    MIGRATION,
    RESTORATION,
}
