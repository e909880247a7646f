// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): the package-level functions.
package io.nekohasekai.libbox;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class Libbox {
    public static final int CommandLog = 0;
    public static final int CommandStatus = 1;

    private static volatile SetupOptions setup;
    // The command servers that listen, by port: what the real library's loopback listener is here.
    private static final Map<Integer, CommandServer> listening = new HashMap<>();

    private Libbox() {
    }

    public static void setup(SetupOptions options) throws Exception {
        if (options.basePath.isEmpty()) throw new Exception("setup: missing base path");
        for (String path : new String[]{options.basePath, options.workingPath, options.tempPath}) {
            if (!path.isEmpty() && !new File(path).isDirectory() && !new File(path).mkdirs()) {
                throw new Exception("setup: create directory " + path);
            }
        }
        setup = options;
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) throws Exception {
        return new CommandServer(handler, platform, port());
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options, port());
    }

    public static WIFIState newWIFIState(String ssid, String bssid) {
        return new WIFIState(ssid, bssid);
    }

    static SetupOptions options() {
        return setup;
    }

    private static int port() throws IllegalStateException {
        SetupOptions options = setup;
        if (options == null) throw new IllegalStateException("libbox: setup not called");
        return options.commandServerListenPort;
    }

    /**
     * Conflicts are checked only among this process's servers. A real loopback bind also fails
     * when another process holds the port.
     */
    static void listen(int port, CommandServer server) throws Exception {
        synchronized (listening) {
            CommandServer current = listening.get(port);
            if (current != null && current != server) {
                throw new Exception("listen tcp 127.0.0.1:" + port + ": bind: address already in use");
            }
            listening.put(port, server);
        }
    }

    static void unlisten(int port, CommandServer server) {
        synchronized (listening) {
            listening.remove(port, server);
        }
    }

    /**
     * An absent server gives null here, where a real TCP dial to a port with no listener fails
     * with connection refused.
     */
    static CommandServer dial(int port) {
        synchronized (listening) {
            return listening.get(port);
        }
    }
}
