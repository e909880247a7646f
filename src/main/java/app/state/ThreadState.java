/*
 * Five thread states, also exposed through a Kotlin EnumEntries list built from values().
 */
package app.state;

public enum ThreadState {
    CPU_ACQUIRED,
    BLOCKING,
    PARKING,
    DORMANT,
    TERMINATED;

    private static final kotlin.enums.EnumEntries<ThreadState> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    ThreadState() {
    }
}
