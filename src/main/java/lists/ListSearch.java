package lists;

import java.util.List;

/**
 * Linear searches over a list with a test object: the search puts each element into the test's
 * field and asks the test about it.
 */
public final class ListSearch {
    private ListSearch() {
    }

    /** A test of {@link #item}. */
    public abstract static class Matcher {
        protected Object item;

        protected abstract boolean matches();
    }

    /** A test of {@link #item}, for {@link #indexOf}. */
    public abstract static class Predicate extends Matcher {
    }

    /** A test of {@link #value}. */
    public abstract static class Condition {
        protected Object value;

        protected abstract boolean test();
    }

    /** Work on {@link #currentItem}. */
    public abstract static class Action {
        protected Object currentItem;

        protected abstract void run();
    }

    /** The index of the first element that matches, or -1 (also for a null list). */
    public static int indexOf(List<?> list, Matcher matcher) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            matcher.item = list.get(i);
            if (matcher.matches()) {
                return i;
            }
        }
        return -1;
    }

    /** The first element that matches, or null. */
    public static Object find(List<?> list, Matcher matcher) {
        int index = indexOf(list, matcher);
        return index == -1 ? null : list.get(index);
    }

    /** The first element that passes the condition, or null. */
    public static Object find(List<?> list, Condition condition) {
        if (list == null) {
            return null;
        }
        for (Object element : list) {
            condition.value = element;
            if (condition.test()) {
                return element;
            }
        }
        return null;
    }

    public static void forEachItem(List<?> list, Action action) {
        for (Object element : list) {
            action.currentItem = element;
            action.run();
        }
    }
}
