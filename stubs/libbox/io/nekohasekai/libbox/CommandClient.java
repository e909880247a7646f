// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): a client of the command server. Only
// the status command is served: every interval the client gets the kernel's status, and each time the
// kernel's service goes down (a start or reload that fails, the TUN lost under it, closeService) it is
// told so at once; it is disconnected for good when the server closes.
package io.nekohasekai.libbox;

public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private final int port;
    private boolean closed = true;
    private Thread thread;
    private CommandServer server;

    CommandClient(CommandClientHandler handler, CommandClientOptions options, int port) {
        this.handler = handler;
        this.options = options;
        this.port = port;
    }

    public void connect() throws Exception {
        if (options.command != Libbox.CommandStatus) throw new Exception("command " + options.command + " not supported");
        CommandServer target = Libbox.dial(port);
        if (target == null) throw new Exception("dial tcp 127.0.0.1:" + port + ": connect: connection refused");
        synchronized (this) {
            closed = false;
            server = target;
            thread = new Thread(() -> run(target), "libbox-command-client");
            thread.setDaemon(true);
        }
        target.attach(this);
        deliver(null, null);
        thread.start();
    }

    public void disconnect() {
        CommandServer target;
        synchronized (this) {
            // Under the lock, so no report is delivered once this returns.
            closed = true;
            if (thread != null) thread.interrupt();
            thread = null;
            target = server;
            server = null;
        }
        if (target != null) target.detach(this);
    }

    private void run(CommandServer target) {
        long intervalMs = Math.max(1L, options.statusInterval / 1_000_000L);
        while (!target.isClosed() && deliver(null, target.status())) {
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // The server reports that its service went down (or that it closed).
    void serviceDown(String message) {
        deliver(message, null);
    }

    // false once the client is disconnected
    private synchronized boolean deliver(String down, StatusMessage status) {
        if (closed) return false;
        if (down != null) handler.disconnected(down);
        else if (status != null) handler.writeStatus(status);
        else handler.connected();
        return true;
    }
}
