/*
 * IDLE and TUNNEL are the service states; several callbacks act only in TUNNEL.
 */
package app.bridge;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum VpnMode {
    IDLE,
    TUNNEL;

    private static final EnumEntries<VpnMode> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
