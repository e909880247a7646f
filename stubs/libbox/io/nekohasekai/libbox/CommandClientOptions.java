// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): what a command client subscribes to.
package io.nekohasekai.libbox;

public final class CommandClientOptions {
    int command;
    long statusInterval = 1_000_000_000L;

    // One of Libbox.Command*.
    public void setCommand(int command) { this.command = command; }

    // Nanoseconds between two status messages.
    public void setStatusInterval(long statusInterval) { this.statusInterval = statusInterval; }
}
