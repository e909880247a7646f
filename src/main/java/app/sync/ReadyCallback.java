package app.sync;

// Told once a PendingCounter reaches zero.
public interface ReadyCallback {
    void onReady();
}
