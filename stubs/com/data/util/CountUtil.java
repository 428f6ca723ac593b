// Stand-in for the shared data layer's daily counters (com.data), which cannot be had.
package com.data.util;

import com.taurus.core.util.DateUtils;

import redis.clients.jedis.Jedis;

/** Per-day counters: key + ":d" + the day's local-midnight epoch seconds. */
public class CountUtil {
    private static final long EXPIRE_SECONDS = 35L * 86400;

    public static void countLogByDay(String key, int value, Jedis jedis) {
        String dayKey = key + ":d" + DateUtils.getBeginDay();
        jedis.incrBy(dayKey, value);
        jedis.expire(dayKey, EXPIRE_SECONDS);
    }

    public static int getCountLogByDay(String key, Jedis jedis) {
        String v = jedis.get(key + ":d" + DateUtils.getBeginDay());
        return v == null ? 0 : Integer.parseInt(v);
    }
}
