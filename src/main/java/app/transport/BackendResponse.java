/*
 * An immutable value pairing a backend's response status with how long to wait before the next
 * request. The status may never be null, and equality, hashing and text output all use both
 * fields.
 */
package app.transport;

import app.common.LogHelper;
import com.google.android.datatransport.runtime.backends.BackendResponse.Status;

public final class BackendResponse {
    public final Status status;
    public final long nextRequestWaitMillis;

    public BackendResponse(Status backendStatus, long nextRequestWaitMillis) {
        // A null status throws NullPointerException, so every instance has a non-null status and
        // equals and hashCode can call it directly.
        if (backendStatus != null) {
            this.status = backendStatus;
            this.nextRequestWaitMillis = nextRequestWaitMillis;
            return;
        }
        throw new NullPointerException("Null status");
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof BackendResponse) {
            BackendResponse backendResponse = (BackendResponse) obj;
            if (this.status.equals(backendResponse.status) && this.nextRequestWaitMillis == backendResponse.nextRequestWaitMillis) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The status hash is XORed with 1000003 and then multiplied by it. The wait is folded by
        // XORing its upper 32 bits into its lower ones, so a wait of 5 adds 5 and a wait of 2^32
        // adds 1.
        int h = (this.status.hashCode() ^ 1000003) * 1000003;
        long j = this.nextRequestWaitMillis;
        return ((int) ((j >>> 32) ^ j)) ^ h;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("BackendResponse{status=");
        sb.append(this.status);
        sb.append(", nextRequestWaitMillis=");
        return LogHelper.appendLong(sb, this.nextRequestWaitMillis, "}");
    }
}
