package app.camera;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

// Listeners waiting for an event, in the order they were queued; lock guards pending.
public class ListenerQueue {
    public final Object lock = new Object();
    public final Set<Listener> pending = new LinkedHashSet<>();

    public void dispatch(Collection<Listener> listeners) {
        for (Listener listener : listeners) {
            listener.onEvent(listener);
        }
    }
}
