/*
 * Concrete subclass holding the backing store; the constructor throws IllegalArgumentException if
 * a new store is not empty.
 */
package app.util;

import java.io.Serializable;

public final class EmptyMap extends AbstractMapSetView implements Serializable {

    public final transient BackingStore backingSet;

    public EmptyMap() {
        super(0);
        BackingStore backingStore = new BackingStore();
        if (!backingStore.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.backingSet = backingStore;
    }
}
