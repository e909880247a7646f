// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): a callback with no arguments.
package io.nekohasekai.libbox;

public interface Func {
    void invoke() throws Exception;
}
