/*
 * Keeps a bounded map from each tag to the elapsed-realtime time it was last registered. track
 * records a tag under the instance lock. When the map is full, track first evicts entries older
 * than a threshold, halving that threshold after each pass until there is room. untrack removes a
 * tag and reports whether it was present.
 */
package com.google.android.gms.common.stats;

import android.os.SystemClock;
import android.util.Log;

public class e {
    /**
     * Age in milliseconds beyond which an entry may be evicted once the map is full; the default
     * constructor uses 60000.
     */
    private final long durationThresholdMs;
    private final int maxCapacity;
    private final android.util.ArrayMap<String, Long> tagTimes;

    public e() {
        this.durationThresholdMs = 60000;
        this.maxCapacity = 10;
        this.tagTimes = new android.util.ArrayMap(10);
    }

    public e(int maxCapacity, long durationThresholdMs) {
        this.durationThresholdMs = durationThresholdMs;
        this.maxCapacity = maxCapacity;
        this.tagTimes = new android.util.ArrayMap();
    }

    // Removes entries registered longer ago than the given threshold.
    private void evictOlderThan(long threshold, long now) {
        // Walks from the end so that removeAt does not shift the indices still to be visited.
        for (int i = this.tagTimes.size() - 1; i >= 0; i--) {
            if (now - this.tagTimes.valueAt(i).longValue() > threshold) {
                this.tagTimes.removeAt(i);
            }
        }
    }

    public Long track(String tag) {
        long now = SystemClock.elapsedRealtime();
        long dtTimeOut = this.durationThresholdMs;
        synchronized (this) {
            // Evict stale entries, halving the threshold until there is room.
            while (this.tagTimes.size() >= this.maxCapacity) {
                evictOlderThan(dtTimeOut, now);
                // With the default 60000 ms, a full map is first cleared of entries older than 60
                // s, then 30 s, then 15 s; the log line shows the already-halved value.
                dtTimeOut /= 2;
                Log.w("ConnectionTracker", new StringBuilder(94)
                        .append("The max capacity ")
                        .append(this.maxCapacity)
                        .append(" is not enough. Current durationThreshold is: ")
                        .append(dtTimeOut)
                        .toString());
            }
            // Returns the tag's previous registration time, or null if the tag was not tracked.
            return this.tagTimes.put(tag, now);
        }
    }

    public boolean untrack(String tag) {
        synchronized (this) {
            return this.tagTimes.remove(tag) != null;
        }
    }
}
