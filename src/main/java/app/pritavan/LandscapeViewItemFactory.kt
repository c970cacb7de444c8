/*
 * Builds a LandscapeItem with the given category and id, marked isStub.
 */
package app.pritavan

fun createStub(category: String, id: String): LandscapeItem {
    val item = LandscapeItem(category, id)
    item.isStub = true
    return item
}
