/*
 * Shows the store's current keys without copying them, so later changes to the store show up. The
 * iterator is wrapped, so removing through it is refused.
 */
package app.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

// A read-only view of the keys of an EmptyMap's backing store.
public final class KeySetView extends AbstractSet<Object> {
    public final EmptyMap owner;
    public final BackingStore backing;

    public KeySetView(EmptyMap owner, BackingStore backing) {
        this.owner = owner;
        this.backing = backing;
    }

    @Override
    public Iterator<Object> iterator() {
        return Collections.unmodifiableSet(backing.keySet()).iterator();
    }

    @Override
    public int size() {
        return backing.size();
    }
}
