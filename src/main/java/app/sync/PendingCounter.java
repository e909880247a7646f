package app.sync;

// Counts outstanding steps; whoever takes the last one calls the callback.
public class PendingCounter {
    public int pendingCount;
    public final ReadyCallback callback;

    public PendingCounter(int pendingCount, ReadyCallback callback) {
        this.pendingCount = pendingCount;
        this.callback = callback;
    }
}
