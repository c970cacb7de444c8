/*
 * Builds the category entry for making a landscape from a photo, with its title looked up through
 * localized strings.
 */
package app.landscape.author

import app.pritavan.CategoryViewItem
import i18n.Strings

object CreateLandscapeItemProvider: () -> CategoryViewItem {
    override fun invoke(): CategoryViewItem {
        return CategoryViewItem("create_landscape",
            Strings.get("Create landscape from your photo"))
    }
}
