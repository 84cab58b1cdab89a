/*
 * A single timestamp shared by all threads: the health indicator writes it and the Consul
 * re-registration check compares against it.
 */
package com.drararix.commons.util;

/**
 * Time of the last heartbeat, the last health-check call Consul made to this service.
 */
public final class HeartHealthUtil {

    /**
     * volatile so a write from the health-check thread is seen by the scheduler thread without
     * locking.
     */
    private static volatile long lastHeartHealthTime;

    private HeartHealthUtil() {
    }

    /**
     * @return epoch milliseconds of the last heartbeat, 0 before the first
     */
    public static long getLastHeartHealthTime() {
        return lastHeartHealthTime;
    }

    public static void setLastHeartHealthTime(long epochMillis) {
        lastHeartHealthTime = epochMillis;
    }
}
