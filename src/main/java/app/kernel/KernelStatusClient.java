package app.kernel;

import android.util.Log;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.StatusMessage;

import kotlin.jvm.functions.Function1;

/**
 * Subscribes to the kernel's status for as long as its command server runs: each report goes on as a
 * KernelSnapshot, and each time the kernel goes down the reason goes to onDisconnected.
 */
public final class KernelStatusClient implements CommandClientHandler {
    // libbox takes the interval in nanoseconds
    private static final long STATUS_INTERVAL_NANOS = 1_000_000_000L;

    public final Function1<? super KernelSnapshot, ?> onStats;
    public final Function1<? super String, ?> onDisconnected;
    private CommandClient client;

    public KernelStatusClient(Function1<? super KernelSnapshot, ?> onStats, Function1<? super String, ?> onDisconnected) {
        this.onStats = onStats;
        this.onDisconnected = onDisconnected;
    }

    public KernelStatusClient connect() {
        CommandClientOptions options = new CommandClientOptions();
        options.setCommand(Libbox.CommandStatus);
        options.setStatusInterval(STATUS_INTERVAL_NANOS);
        CommandClient statusClient = Libbox.newCommandClient(this, options);
        // Without a status client the tunnel still runs; only the stats and disconnect reports are missing.
        try {
            statusClient.connect();
            client = statusClient;
        } catch (Exception e) {
            Log.w("KernelStatusClient", "connect failed: " + e.getMessage());
        }
        return this;
    }

    public void disconnect() {
        if (client != null) client.disconnect();
        client = null;
    }

    @Override
    public void connected() {
        Log.i("KernelStatusClient", "status client connected");
    }

    @Override
    public void disconnected(String message) {
        onDisconnected.invoke(message);
    }

    @Override
    public void writeStatus(StatusMessage message) {
        onStats.invoke(new KernelSnapshot(message.getConnectionsOut(), message.getUplinkTotal(),
                message.getDownlinkTotal(), message.getTrafficAvailable()));
    }
}
