/*
 * Hands out a new ReadOnlyListBuilder for each builder() call.
 */
package collect;

// Factories of read-only lists.
public final class ReadOnlyLists {
    private ReadOnlyLists() {
    }

    public static ReadOnlyListBuilder builder() {
        return new ReadOnlyListBuilder();
    }
}
