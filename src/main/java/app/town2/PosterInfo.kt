/*
 * Pairs a poster's title text with the symbol name used to find its graphic.
 */
package app.town2

class PosterInfo(
    val title: String,
    val symbolName: String,
)
