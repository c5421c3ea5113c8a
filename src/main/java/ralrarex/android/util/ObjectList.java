/*
 * Keeps items in the first size slots of a public array that doubles when full; callers may read
 * size and items directly but must treat slots at or past size as empty.
 */
package ralrarex.android.util;

/** A growable list whose size and items are read directly. */
public final class ObjectList<E> {
    public int size;
    public Object[] items = new Object[8];

    public ObjectList() {
    }

    public void add(E item) {
        insert(item, size);
    }

    public void insert(Object item, int index) {
        // The array starts at 8 slots, so doubling always makes room; the ninth add, for example,
        // copies 8 items into a 16-slot array.
        if (size == items.length) {
            Object[] grown = new Object[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        // Shifts items index to size-1 up one slot; index must lie in 0 to size, or arraycopy
        // throws.
        System.arraycopy(items, index, items, index + 1, size - index);
        items[index] = item;
        size++;
    }

    public void remove(int index) {
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        // The freed last slot is nulled so the list keeps no reference to a removed item.
        items[--size] = null;
    }

    public Object last() {
        return size == 0 ? null : items[size - 1];
    }

    public boolean contains(Object item) {
        for (int i = 0; i < size; i++) {
            // Matches by identity, not by equals.
            if (items[i] == item) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
}
