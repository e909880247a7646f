package collect;

import java.util.AbstractList;

// A list that cannot change after it is built.
public final class ReadOnlyList extends AbstractList<Object> {
    private final Object[] items;

    ReadOnlyList(Object[] items) {
        this.items = items;
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
