// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): one status report of the kernel.
package io.nekohasekai.libbox;

/**
 * The library's status also reports goroutines, inbound connections and live uplink and downlink.
 * This stub keeps only these five values.
 */
public final class StatusMessage {
    private final long memory;
    private final int connectionsOut;
    private final boolean trafficAvailable;
    private final long uplinkTotal;
    private final long downlinkTotal;

    StatusMessage(long memory, int connectionsOut, boolean trafficAvailable, long uplinkTotal, long downlinkTotal) {
        this.memory = memory;
        this.connectionsOut = connectionsOut;
        this.trafficAvailable = trafficAvailable;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
    }

    public long getMemory() { return memory; }
    public int getConnectionsOut() { return connectionsOut; }
    public boolean getTrafficAvailable() { return trafficAvailable; }
    public long getUplinkTotal() { return uplinkTotal; }
    public long getDownlinkTotal() { return downlinkTotal; }
}
