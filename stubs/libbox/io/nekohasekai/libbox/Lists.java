// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): the iterators the library hands out.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

final class Lists {
    private Lists() {
    }

    static StringIterator strings(List<String> values) {
        Iterator<String> it = values.iterator();
        return new StringIterator() {
            @Override public boolean hasNext() { return it.hasNext(); }
            @Override public String next() { return it.next(); }
        };
    }

    static RoutePrefixIterator prefixes(List<RoutePrefix> values) {
        Iterator<RoutePrefix> it = values.iterator();
        return new RoutePrefixIterator() {
            @Override public boolean hasNext() { return it.hasNext(); }
            @Override public RoutePrefix next() { return it.next(); }
        };
    }
}
