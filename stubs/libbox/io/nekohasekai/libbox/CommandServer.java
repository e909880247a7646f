// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): the command server, which here is the
// whole kernel. startOrReloadService reads the config (an invalid one is an error); the first start opens
// the default-interface monitor and the TUN through the platform, a reload replaces the service and keeps
// them; closeService closes what it opened; sleep suspends the kernel until the next (re)start. Status and
// disconnect reports for command clients are computed from this state.
package io.nekohasekai.libbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final int port;
    private boolean started;
    private volatile boolean closed;
    private volatile BoxService service;
    private volatile TunReader tun;
    private volatile boolean suspended;
    private volatile String lastError;
    private InterfaceUpdateListener monitor;
    private final List<CommandClient> clients = new CopyOnWriteArrayList<>();
    // the default interface the platform reported last
    volatile String defaultInterfaceName = "";
    volatile int defaultInterfaceIndex = -1;

    CommandServer(CommandServerHandler handler, PlatformInterface platform, int port) {
        this.handler = handler;
        this.platform = platform;
        this.port = port;
    }

    public synchronized void start() throws Exception {
        if (closed) throw new Exception("command server closed");
        if (started) return;
        Libbox.listen(port, this);
        started = true;
    }

    public synchronized void close() throws Exception {
        if (closed) return;
        if (service != null || tun != null || monitor != null) closeService();
        Libbox.unlisten(port, this);
        closed = true;
        serviceDown("command server closed");
        clients.clear();
    }

    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (!started || closed) throw new Exception("command server not started");
        BoxService previous = service;
        // The running service goes first, as in libbox: a failed reload leaves none.
        service = null;
        if (previous != null) previous.log("service closed for reload");
        try {
            BoxService next = BoxService.create(configContent, options);
            if (monitor == null) {
                InterfaceUpdateListener listener = this::updateDefaultInterface;
                platform.startDefaultInterfaceMonitor(listener);
                monitor = listener;
            }
            if (tun != null && tun.failure != null) {
                // the TUN under the kernel went away: a new one is opened below
                tun.close();
                tun = null;
            }
            if (next.tun != null && tun == null) tun = TunReader.open(platform.openTun(next.tun), this::serviceDown);
            suspended = false;
            lastError = null;
            service = next;
            next.log(previous == null ? "sing-box started" : "sing-box reloaded");
            debug((previous == null ? "started" : "reloaded") + (next.tun == null ? " without tun" : " tun mtu=" + next.tun.mtu));
        } catch (Exception e) {
            lastError = e.getMessage() != null ? e.getMessage() : e.toString();
            serviceDown(lastError);
            throw e;
        }
    }

    public synchronized void closeService() throws Exception {
        BoxService current = service;
        service = null;
        lastError = null;
        suspended = false;
        if (current != null) {
            current.log("sing-box closed");
            serviceDown("service closed");
        }
        TunReader reader = tun;
        tun = null;
        if (reader != null) reader.close();
        InterfaceUpdateListener listener = monitor;
        monitor = null;
        if (listener != null) platform.closeDefaultInterfaceMonitor(listener);
    }

    // Suspends the kernel (device idle): status shows no traffic until the next start or reload.
    public void sleep() {
        BoxService current = service;
        if (current == null) return;
        suspended = true;
        current.log("sleep");
    }

    private void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained) {
        defaultInterfaceName = name;
        defaultInterfaceIndex = index;
        BoxService current = service;
        if (current != null) {
            current.log(name.isEmpty() ? "default interface lost" : "default interface " + name + " index=" + index
                    + (expensive ? " expensive" : "") + (constrained ? " constrained" : ""));
        }
    }

    private void debug(String message) {
        SetupOptions options = Libbox.options();
        if (options != null && options.debug) handler.writeDebugMessage(message);
    }

    boolean isClosed() {
        return closed;
    }

    void attach(CommandClient client) {
        clients.add(client);
    }

    void detach(CommandClient client) {
        clients.remove(client);
    }

    // Tells the clients at once, on the thread that saw it.
    private void serviceDown(String message) {
        for (CommandClient client : clients) client.serviceDown(message);
    }

    StatusMessage status() {
        TunReader reader = tun;
        Runtime runtime = Runtime.getRuntime();
        return new StatusMessage(runtime.totalMemory() - runtime.freeMemory(),
                reader == null ? 0 : reader.flows.size(),
                service != null && !suspended && (reader == null || reader.failure == null),
                reader == null ? 0 : reader.uplink.get(),
                reader == null ? 0 : reader.downlink.get());
    }
}
