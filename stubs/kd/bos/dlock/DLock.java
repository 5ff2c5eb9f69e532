/*
 * Stand-in of the platform's distributed lock, in-process: each key has at most one holder, which
 * keeps it until it unlocks or its time runs out.
 */
package kd.bos.dlock;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DLock {

    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();
    private final String key;
    private final String description;
    private volatile long expiresAt;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /** Takes the key at once when it is free or its holder's time has run out; never waits. */
    public boolean tryLock(long expireMillis) {
        long now = System.currentTimeMillis();
        return HOLDERS.compute(key, (k, holder) -> {
            if (holder != null && holder != this && holder.expiresAt > now) {
                return holder;
            }
            expiresAt = now + expireMillis;
            return this;
        }) == this;
    }

    public void unlock() {
        HOLDERS.remove(key, this);
    }

    public static String getLockInfo(String key) {
        DLock holder = HOLDERS.get(key);
        return holder == null ? "free" : holder.description + ", until " + new Date(holder.expiresAt);
    }
}
