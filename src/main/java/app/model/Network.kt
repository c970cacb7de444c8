package app.model

/**
 * An advertising network the app can show ads from, known by its id ("myTarget", "yandex"...).
 */
data class Network(val id: String)
