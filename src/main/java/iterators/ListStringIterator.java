/*
 * Forwards hasNext and next straight to the wrapped Java iterator; one pass drains it, and next
 * past the end throws like the wrapped one.
 */
package iterators;

import java.util.Iterator;

import io.nekohasekai.libbox.StringIterator;

/**
 * Hands a list of strings to libbox.
 */
public final class ListStringIterator implements StringIterator {
    private final Iterator<String> iterator;

    public ListStringIterator(Iterator<String> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public String next() {
        return iterator.next();
    }
}
