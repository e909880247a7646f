package app.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

// A read-only map view of an EmptyMap's backing store; mode 0 is the key-to-values view.
public final class MapView extends AbstractMap<Object, Object> {
    public final EmptyMap owner;
    public final BackingStore backing;
    public final int mode;

    public MapView(EmptyMap owner, BackingStore backing, int mode) {
        this.owner = owner;
        this.backing = backing;
        this.mode = mode;
    }

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        return Collections.<Object, Object>unmodifiableMap(backing).entrySet();
    }
}
