// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): what the command server asks of the app.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop() throws Exception;

    void serviceReload() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean isEnabled) throws Exception;

    void writeDebugMessage(String message);

    void triggerNativeCrash() throws Exception;
}
