package com.google.android.gms.common.stats;

import android.os.SystemClock;
import android.util.Log;

public class e {
    private final long a;
    private final int b;
    private final android.util.ArrayMap<String, Long> c;

    public e() {
        this.a = 60000;
        this.b = 10;
        this.c = new android.util.ArrayMap(10);
    }

    public e(int maxCapacity, long durationThresholdMs) {
        this.a = durationThresholdMs;
        this.b = maxCapacity;
        this.c = new android.util.ArrayMap();
    }

    // Removes entries registered longer ago than the given threshold.
    private void a(long threshold, long now) {
        // Walks backwards so removing index i does not shift entries still to be visited.
        for (int i = this.c.size() - 1; i >= 0; i--) {
            if (now - this.c.valueAt(i).longValue() > threshold) {
                this.c.removeAt(i);
            }
        }
    }

    /**
     * Records the current elapsed time for the tag and returns the time it replaced, or null if
     * the tag was new.
     */
    public Long a(String tag) {
        Long l;
        long now = SystemClock.elapsedRealtime();
        long dtTimeOut = this.a;
        synchronized (this) {
            // Evict stale entries, halving the threshold until there is room.
            while (this.c.size() >= this.b) {
                a(dtTimeOut, now);
                dtTimeOut /= 2;
                Log.w("ConnectionTracker", new StringBuilder(94)
                        .append("The max capacity ")
                        .append(this.b)
                        .append(" is not enough. Current durationThreshold is: ")
                        .append(dtTimeOut)
                        .toString());
            }
            // Reusing a tag overwrites its time rather than adding a second entry.
            l = this.c.put(tag, now);
        }
        return l;
    }

    /**
     * Returns true only if the tag was being tracked.
     */
    public boolean b(String tag) {
        boolean z;
        synchronized (this) {
            z = this.c.remove(tag) != null;
        }
        return z;
    }
}
