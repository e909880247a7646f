// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): an iterator of strings.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
