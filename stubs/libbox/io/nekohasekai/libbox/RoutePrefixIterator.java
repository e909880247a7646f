// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): an iterator of route prefixes.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
