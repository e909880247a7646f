package app.camera;

// Told about an event; source is the listener the event was queued for.
public interface Listener {
    void onEvent(Listener source);
}
