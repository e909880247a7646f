// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): what a command client reports.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();

    // The kernel the client watches went away (its service stopped or failed, or the server closed).
    void disconnected(String message);

    void writeStatus(StatusMessage message);
}
