/*
 * Builds the category entry whose id is "current" and whose title is empty.
 */
package app.landscape.author

import app.pritavan.CategoryViewItem

object CurrentLandscapeItemProvider: () -> CategoryViewItem {
    override fun invoke(): CategoryViewItem {
        return CategoryViewItem("current", "")
    }
}
