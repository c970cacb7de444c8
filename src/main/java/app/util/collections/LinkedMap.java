/*
 * Keeps key-value entries in insertion order in a doubly linked list, finding keys with a linear
 * equals scan that subclasses can replace through findNode. Every iterator the map hands out is
 * registered in a weak-keyed map, and remove calls onEntryRemoved on each one still live before
 * unlinking the node, so iterators can move off the removed entry. Entries are immutable, and put
 * never replaces the value of a key that is already present.
 */
package app.util.collections;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public class LinkedMap implements Iterable {
	private int count = 0;
	/**
	 * Weak keys let iterators that are no longer referenced drop out without explicit
	 * unregistering; the Boolean values are never read.
	 */
	private final WeakHashMap iterators = new WeakHashMap();

	LinkedEntry first;
	LinkedEntry last;

	public abstract static class EntryRemovalListener {
		abstract void onEntryRemoved(LinkedEntry linkedEntry);
	}

	/**
	 * Walks from nextEntry to endEntry inclusive; subclasses choose the direction through
	 * stepToNext and how the end bound retreats through stepTowardEnd.
	 */
	private static abstract class BaseIterator extends EntryRemovalListener implements Iterator {
		LinkedEntry nextEntry;
		LinkedEntry endEntry;

		abstract LinkedEntry stepToNext(LinkedEntry linkedEntry);

		abstract LinkedEntry stepTowardEnd(LinkedEntry linkedEntry);

		/**
		 * Returns null once the current entry is the end bound, or once the bound has been
		 * cleared, which ends the iteration.
		 */
		private LinkedEntry computeNext() {
			LinkedEntry n = this.nextEntry;
			if (n == this.endEntry || this.endEntry == null) {
				return null;
			}
			return stepToNext(n);
		}

		BaseIterator(LinkedEntry next, LinkedEntry end) {
			this.endEntry = end;
			this.nextEntry = next;
		}

		public boolean hasNext() {
			return this.nextEntry != null;
		}

		public Entry next() {
			LinkedEntry e = this.nextEntry;
			this.nextEntry = computeNext();
			return e;
		}

		/**
		 * Runs before the node is unlinked, so its links are still valid. If the removed entry is
		 * both the next and the last entry, iteration ends; otherwise a removed end bound moves
		 * back one step and a removed next entry is skipped.
		 */
		public void onEntryRemoved(LinkedEntry e) {
			if (this.endEntry == e && e == this.nextEntry) {
				this.nextEntry = null;
				this.endEntry = null;
			}
			if (this.endEntry == e) {
				this.endEntry = stepTowardEnd(this.endEntry);
			}
			if (this.nextEntry == e) {
				this.nextEntry = computeNext();
			}
		}
	}

	/**
	 * Walks forward from first along next links with no fixed end, so entries appended during
	 * iteration are still reached.
	 */
	public class EntryIterator extends EntryRemovalListener implements Iterator {
		private LinkedEntry current;
		private boolean atStart = true;

		EntryIterator() {}

		public boolean hasNext() {
			boolean z = false;
			if (this.atStart) {
				if (LinkedMap.this.first != null) {
					z = true;
				}
				return z;
			}
			if (!(this.current == null || this.current.next == null)) {
				z = true;
			}
			return z;
		}

		public Entry next() {
			if (this.atStart) {
				this.atStart = false;
				this.current = LinkedMap.this.first;
			} else {
				this.current = this.current != null ? this.current.next : null;
			}
			return this.current;
		}

		/**
		 * Stepping back to the predecessor makes the next call continue at the removed entry's
		 * successor. For example, in A,B,C with current B, removing B sets current to A, and after
		 * unlinking A.next is C. With no predecessor it returns to the start.
		 */
		void onEntryRemoved(LinkedEntry e) {
			if (e == this.current) {
				this.current = this.current.previous;
				this.atStart = this.current == null;
			}
		}
	}

	/**
	 * Key and value are final and setValue throws, so an entry never changes after creation.
	 */
	static class LinkedEntry implements Entry {
		final Object key;
		LinkedEntry next;
		LinkedEntry previous;
		final Object value;

		LinkedEntry(Object key, Object value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * Compares both key and value and calls equals on them, so both must be non-null.
		 */
		public boolean equals(Object o) {
			boolean z = true;
			if (o == this) {
				return true;
			}
			if (!(o instanceof LinkedEntry)) {
				return false;
			}
			LinkedEntry linkedEntry = (LinkedEntry) o;
			if (!(this.key.equals(linkedEntry.key) && this.value.equals(linkedEntry.value))) {
				z = false;
			}
			return z;
		}

		public Object getKey() {
			return this.key;
		}

		public Object getValue() {
			return this.value;
		}

		/**
		 * Combines key and value hashes with XOR, which matches equals.
		 */
		public int hashCode() {
			return this.key.hashCode() ^ this.value.hashCode();
		}

		public Object setValue(Object object) {
			throw new UnsupportedOperationException("An entry modification is not supported");
		}

		public String toString() {
			return this.key + "=" + this.value;
		}
	}

	/**
	 * Moves through previous links from its start toward its end, and pulls a removed end bound
	 * back along next links.
	 */
	private static class DescendingIterator extends BaseIterator {
		DescendingIterator(LinkedEntry start, LinkedEntry end) {
			super(start, end);
		}

		LinkedEntry stepTowardEnd(LinkedEntry e) {
			return e.next;
		}

		LinkedEntry stepToNext(LinkedEntry e) {
			return e.previous;
		}
	}

	/**
	 * Moves through next links; a removed end bound retreats to its previous entry.
	 */
	static class AscendingIterator extends BaseIterator {
		AscendingIterator(LinkedEntry start, LinkedEntry end) {
			super(start, end);
		}

		LinkedEntry stepTowardEnd(LinkedEntry e) {
			return e.previous;
		}

		LinkedEntry stepToNext(LinkedEntry e) {
			return e.next;
		}
	}

	public Entry getFirst() {
		return this.first;
	}

	public Entry getLast() {
		return this.last;
	}

	public int size() {
		return this.count;
	}

	/**
	 * Registers the iterator so that removals can adjust it.
	 */
	public EntryIterator newIterator() {
		EntryIterator iter = new EntryIterator();
		this.iterators.put(iter, Boolean.FALSE);
		return iter;
	}

	/**
	 * Linear scan calling key.equals on each stored key; returns null when the key is absent or
	 * the list is empty.
	 */
	protected LinkedEntry findNode(Object key) {
		LinkedEntry node = this.first;
		while (node != null && !node.key.equals(key)) {
			node = node.next;
		}
		return node;
	}

	/**
	 * Keeps the first value given for a key: returns that value if the key exists, otherwise
	 * appends and returns null.
	 */
	public Object put(Object key, Object value) {
		LinkedEntry existingEntry = findNode(key);
		if (existingEntry != null) {
			return existingEntry.value;
		}
		appendEntry(key, value);
		return null;
	}

	/**
	 * Appends at the tail; when the list is empty the new entry becomes both first and last.
	 */
	LinkedEntry appendEntry(Object key, Object value) {
		LinkedEntry e = new LinkedEntry(key, value);
		this.count++;
		if (this.last == null) {
			this.first = e;
			this.last = e;
		} else {
			this.last.next = e;
			e.previous = this.last;
			this.last = e;
		}
		return e;
	}

	/**
	 * Iterators are notified before the node is unlinked, because their handlers follow its
	 * previous and next links.
	 */
	public Object remove(Object key) {
		LinkedEntry node = findNode(key);
		if (node == null) {
			return null;
		}
		this.count--;
		if (!this.iterators.isEmpty()) {
			Iterator<EntryRemovalListener> iter = this.iterators.keySet().iterator();
			while (iter.hasNext()) {
				iter.next().onEntryRemoved(node);
			}
		}
		// Reconnects the neighbors around the node, updating first or last when it sat at either
		// end.
		LinkedEntry entryBefore = node.previous;
		if (!(entryBefore == null)) {
			entryBefore.next = node.next;
		} else {
			this.first = node.next;
		}
		LinkedEntry entryAfter = node.next;
		if (!(entryAfter == null)) {
			entryAfter.previous = entryBefore;
		} else {
			this.last = entryBefore;
		}
		// Clears the detached node's links so that it no longer holds references to live entries.
		node.next = null;
		node.previous = null;
		return node.value;
	}

	/**
	 * Produces "[k1=v1, k2=v2]" in insertion order, using an ascending iterator.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		Iterator<Entry> iter = iterator();
		while (iter.hasNext()) {
			sb.append(iter.next().toString());
			if (iter.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Equal only if both maps have the same size and equal entries in the same order.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof LinkedMap)) {
			return false;
		}
		LinkedMap other = (LinkedMap) obj;
		if (size() != other.size()) {
			return false;
		}
		Iterator<Entry> iterA = iterator();
		Iterator<Entry> iterB = other.iterator();
		while (iterA.hasNext() && iterB.hasNext()) {
			Object someA = iterA.next();
			Object someB = iterB.next();
			if (!(someA == null && someB == null)) {
				if (someA == null && someB != null) {
					return false;
				} else if (someA != null && !(someA.equals(someB))) {
					return false;
				}
			}
		}
		if (iterA.hasNext() || iterB.hasNext()) {
			return false;
		}
		return true;
	}

	/**
	 * Sums entry hashes, so maps that are equal under the ordered equals always get the same hash.
	 */
	public int hashCode() {
		int code = 0;
		Iterator<Entry> iter = iterator();
		while (iter.hasNext()) {
			code += iter.next().hashCode();
		}
		return code;
	}

	/**
	 * The bounds are fixed at first and last when the iterator is created, so entries appended
	 * later are not visited; an empty map yields an iterator with nothing to return.
	 */
	public Iterator iterator() {
		Iterator iter = new AscendingIterator(this.first, this.last);
		this.iterators.put(iter, Boolean.FALSE);
		return iter;
	}

	/**
	 * Runs from last back to first, with the same fixed bounds.
	 */
	public Iterator descendingIterator() {
		Iterator iter = new DescendingIterator(this.last, this.first);
		this.iterators.put(iter, Boolean.FALSE);
		return iter;
	}
}
