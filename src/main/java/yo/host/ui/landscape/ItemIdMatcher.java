package yo.host.ui.landscape;

import lists.ListSearch;

import app.pritavan.CategoryViewItem;
import app.pritavan.ItemScrollState;

/**
 * Matches a list item whose id equals the category id of the given scroll state; the fragment is held but
 * not used in the match.
 */
class ItemIdMatcher extends ListSearch.Matcher {
	final PritaVanFragment fragment;
	final ItemScrollState scrollState;

	ItemIdMatcher(PritaVanFragment fragment, ItemScrollState scrollState) {
		super();
		this.fragment = fragment;
		this.scrollState = scrollState;
	}

	@Override
	protected boolean matches() {
		// Assumes every searched item is a CategoryViewItem; any other type throws
		// ClassCastException.
		return ((CategoryViewItem) this.item).id.equals(scrollState.categoryId);
	}
}
