/*
 * Holds one keepalive outcome: three status flags, a message and an optional new session UUID,
 * with equality, hashing and text output over all five fields. The constructor takes a bit mask
 * that picks defaults, so callers pass only the values they need.
 */
package app.bridge;

import app.common.LogHelper;

import kotlin.jvm.internal.Intrinsics;

public final class KeepaliveResult {
    public final boolean isSessionRevoked;
    public final boolean isNodeOffline;
    public final boolean isVipExpired;
    public final String message;
    public final String newSessionUuid;

    // Bits 1, 2 and 4 clear the three flags; bits 8 and 16 select the defaults for message and newSessionUuid.
    public KeepaliveResult(int mask, String message, String newSessionUuid) {
        // For example, mask 24 gives all three flags true, an empty message and a null UUID
        // whatever was passed, while mask 7 gives all flags false and keeps both passed values.
        message = (mask & 8) != 0 ? "" : message;
        newSessionUuid = (mask & 16) != 0 ? null : newSessionUuid;
        this.isSessionRevoked = (mask & 1) == 0;
        this.isNodeOffline = (mask & 2) == 0;
        this.isVipExpired = (mask & 4) == 0;
        this.message = message;
        this.newSessionUuid = newSessionUuid;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeepaliveResult)) {
            return false;
        }
        KeepaliveResult other = (KeepaliveResult) obj;
        // Flags are compared first; message and UUID then use null-safe equality, so two null
        // UUIDs count as equal.
        if (this.isSessionRevoked != other.isSessionRevoked || this.isNodeOffline != other.isNodeOffline || this.isVipExpired != other.isVipExpired) {
            return false;
        }
        if (Intrinsics.areEqual(this.message, other.message) && Intrinsics.areEqual(this.newSessionUuid, other.newSessionUuid)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // Folds the flags in with the multiplier 31, adds the message through LogHelper.hashStep,
        // then adds the UUID hash, or 0 when it is null.
        int c = LogHelper.hashStep(this.message, (Boolean.hashCode(this.isVipExpired) + ((Boolean.hashCode(this.isNodeOffline) + (Boolean.hashCode(this.isSessionRevoked) * 31)) * 31)) * 31, 31);
        return c + (this.newSessionUuid == null ? 0 : this.newSessionUuid.hashCode());
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("KeepaliveResult(isSessionRevoked=");
        sb.append(this.isSessionRevoked);
        sb.append(", isNodeOffline=");
        sb.append(this.isNodeOffline);
        sb.append(", isVipExpired=");
        sb.append(this.isVipExpired);
        sb.append(", message=");
        sb.append(this.message);
        sb.append(", newSessionUuid=");
        return LogHelper.finishString(sb, this.newSessionUuid, ")");
    }
}
