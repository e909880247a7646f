/*
 * Wraps a Java iterator in libbox's NetworkInterfaceIterator, forwarding hasNext and next
 * unchanged; iterating drains the wrapped iterator, so another pass needs a new instance.
 */
package iterators;

import java.util.Iterator;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

/**
 * Hands the platform's interfaces (getInterfaces) to libbox.
 */
public final class InterfaceListIterator implements NetworkInterfaceIterator {
    private final Iterator<NetworkInterface> iterator;

    public InterfaceListIterator(Iterator<NetworkInterface> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public NetworkInterface next() {
        return iterator.next();
    }
}
