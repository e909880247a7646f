package collect;

import java.util.ArrayList;
import java.util.List;

// Collects items in order, then builds a ReadOnlyList of them.
public final class ReadOnlyListBuilder {
    private final List<Object> items = new ArrayList<>();

    public ReadOnlyListBuilder add(Object item) {
        items.add(item);
        return this;
    }

    public ReadOnlyList build() {
        return new ReadOnlyList(items.toArray());
    }
}
