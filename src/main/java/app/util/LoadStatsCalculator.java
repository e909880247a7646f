/*
 * Counts how many entries of a track selection are excluded at the current elapsed-realtime clock.
 * It returns that count with the selection length in a FallbackCounts, alongside the fixed values
 * 1 and 0.
 */
package app.util;

import android.os.SystemClock;

import loading.FallbackCounts;
import selection.TrackChoice;

public abstract class LoadStatsCalculator {
    public static FallbackCounts calculateStats(TrackChoice selection) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        int length = selection.length();
        int excluded = 0;
        for (int index = 0; index < length; index++) {
            if (selection.isExcluded(index, elapsedRealtime)) {
                excluded++;
            }
        }
        return new FallbackCounts(1, 0, length, excluded);
    }
}
