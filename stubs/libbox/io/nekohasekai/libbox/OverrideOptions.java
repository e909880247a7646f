// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): options that override the config.
package io.nekohasekai.libbox;

public final class OverrideOptions {
    boolean autoRedirect = true;

    // false turns off the tun inbound's auto_redirect whatever the config says.
    public void setAutoRedirect(boolean autoRedirect) {
        this.autoRedirect = autoRedirect;
    }
}
