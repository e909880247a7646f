/*
 * Gives EmptyMap subclasses lazily built, cached views. entries() and keys() each create their
 * view from the subclass's backing store on the first call and reuse it afterwards. Both casts
 * need this object to be an EmptyMap, so any other subclass gets a ClassCastException. equals
 * compares entry views, while hashCode and toString go straight to the entry view's backing
 * object.
 */
package app.util;

import java.util.Map;
import java.util.Set;

public abstract class AbstractMapSetView {
    /**
     * Both caches are transient, so after deserialization they are null and are rebuilt on next
     * use.
     */
    public transient MapView entrySetCache;
    public transient KeySetView keySetCache;

    public AbstractMapSetView() {
    }

    public final Map entries() {
        MapView mapView = this.entrySetCache;
        if (mapView != null) {
            return mapView;
        }
        EmptyMap emptyMap = (EmptyMap) this;
        MapView created = new MapView(emptyMap, emptyMap.backingSet, 0);
        this.entrySetCache = created;
        return created;
    }

    public final Set keys() {
        KeySetView keySetView = this.keySetCache;
        if (keySetView != null) {
            return keySetView;
        }
        EmptyMap emptyMap = (EmptyMap) this;
        KeySetView created = new KeySetView(emptyMap, emptyMap.backingSet);
        this.keySetCache = created;
        return created;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof AbstractMapSetView) {
            return entries().equals(((AbstractMapSetView) obj).entries());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return ((MapView) entries()).backing.hashCode();
    }

    @Override
    public final String toString() {
        return ((MapView) entries()).backing.toString();
    }

    public AbstractMapSetView(int i) {
    }
}
