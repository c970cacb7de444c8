package app.landscape.author;

import java.util.List;

public interface LandscapeRepository2 {

    /**
     * Maps one raw list to another; the element types are not fixed here.
     */
    List transform(List list);
}
