package app.kernel;

/**
 * One status report of the kernel, as VpnServiceCallback hands it to KernelStatsWriter.
 */
public final class KernelSnapshot {
    public final int connections;
    public final long uplinkTotal;
    public final long downlinkTotal;
    // false while the kernel carries no traffic (stopped or suspended)
    public final boolean trafficAvailable;

    public KernelSnapshot(int connections, long uplinkTotal, long downlinkTotal, boolean trafficAvailable) {
        this.connections = connections;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
        this.trafficAvailable = trafficAvailable;
    }
}
