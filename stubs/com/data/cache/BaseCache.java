// Stand-in for the shared data layer's cache base (com.data), which cannot be had.
package com.data.cache;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.taurus.core.plugin.redis.Redis;

import redis.clients.jedis.Jedis;

public class BaseCache {

    public static void updateCacheVer(Jedis jedis, String key) {
        jedis.hincrBy(key, "cache_ver", 1);
    }

    /** A cached bean and the cache_ver of the hash it was built from. */
    static final class Entry {
        final String ver;
        final Object bean;

        Entry(String ver, Object bean) {
            this.ver = ver;
            this.bean = bean;
        }
    }

    /**
     * The bean of hash key in database db: null when the hash is empty (or, with checkOpt, when its
     * opt is not 1); the cached bean while cache_ver is present and unchanged, else rebuilt.
     */
    @SuppressWarnings("unchecked")
    static <T> T load(String db, String key, boolean checkOpt, Map<String, Entry> cache,
            Function<Map<String, String>, T> build) {
        try (Jedis jedis = Redis.use(db).getJedis()) {
            List<String> v = jedis.hmget(key, "cache_ver", "opt");
            if (checkOpt && !"1".equals(v.get(1))) {
                cache.remove(key);
                return null;
            }
            Entry e = cache.get(key);
            if (e != null && v.get(0) != null && v.get(0).equals(e.ver))
                return (T) e.bean;
            Map<String, String> hash = jedis.hgetAll(key);
            if (hash.isEmpty() || (checkOpt && !"1".equals(hash.get("opt")))) {
                cache.remove(key);
                return null;
            }
            T bean = build.apply(hash);
            cache.put(key, new Entry(hash.get("cache_ver"), bean));
            return bean;
        }
    }

    /** Sets the bean's public int, String and boolean fields from the same-named hash fields. */
    static <T> T fill(T bean, Map<String, String> hash) {
        for (Field f : bean.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            String s = hash.get(f.getName());
            try {
                if (f.getType() == int.class)
                    f.setInt(bean, toInt(s));
                else if (f.getType() == String.class)
                    f.set(bean, s == null ? "" : s);
                else if (f.getType() == boolean.class)
                    f.setBoolean(bean, Boolean.parseBoolean(s == null ? null : s.trim()));
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return bean;
    }

    static int toInt(String s) {
        if (s == null || s.isEmpty())
            return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            try {
                return (int) Double.parseDouble(s.trim());
            } catch (NumberFormatException ex2) {
                return 0;
            }
        }
    }
}
