package yo.host.ui.landscape;

import lists.ListSearch;

import app.pritavan.CategoryViewItem;
import app.pritavan.ItemScrollState;

/**
 * Matches a list item whose id equals the first value of the given pair; the fragment is held but
 * not used in the match.
 */
class ItemIdMatcher extends ListSearch.Matcher {
	final PritaVanFragment fragment;
	final ItemScrollState pair;

	ItemIdMatcher(PritaVanFragment fragment, ItemScrollState pair) {
		super();
		this.fragment = fragment;
		this.pair = pair;
	}

	@Override
	protected boolean matches() {
		// Assumes every searched item is a CategoryViewItem; any other type throws
		// ClassCastException.
		return ((CategoryViewItem) this.item).id.equals(pair.categoryId);
	}
}
