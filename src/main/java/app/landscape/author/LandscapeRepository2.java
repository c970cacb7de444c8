package app.landscape.author;

import java.util.List;

import app.pritavan.CategoryViewItem;

public interface LandscapeRepository2 {

    /**
     * Maps the organizer's category list to the list this repository shows (adding, dropping or
     * filling categories).
     */
    List<CategoryViewItem> transform(List<CategoryViewItem> list);
}
