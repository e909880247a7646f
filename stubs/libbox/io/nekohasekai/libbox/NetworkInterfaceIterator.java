// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): the platform's interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
