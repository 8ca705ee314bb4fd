/*
 * Process-wide map from a string key to a Lock, backed by a ConcurrentHashMap so threads can add,
 * remove and look up entries concurrently. addLock replaces any Lock under the same key, and
 * getLock returns null for an absent key.
 */
package cn.renberia.rmb.core;

import cn.renberia.rmb.common.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

public class LockHolder {

    private static final LoggerFactory.Logger LOGGER = LoggerFactory.getLogger(LockHolder.class);

    private static final ConcurrentHashMap<String, Lock> holder = new ConcurrentHashMap<String, Lock>();

    public static void addLock(String key, Lock locker) {
        holder.put(key, locker);
    }

    public static void removeLock(String key) {
        holder.remove(key);
    }

    public static Lock getLock(String key) {
        return holder.get(key);
    }

}
