// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): the kernel's default-interface listener.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
