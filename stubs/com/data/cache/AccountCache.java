// Stand-in for the shared data layer's account cache (com.data), which cannot be had.
package com.data.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.data.bean.AccountBean;

/** Account session hashes a{uid} in db0. */
public class AccountCache {
    private static final Map<String, BaseCache.Entry> cache = new ConcurrentHashMap<>();

    public static String genKey(int uid) {
        return "a{" + uid + "}";
    }

    public static AccountBean getAccount(String session) {
        if (session == null || session.isEmpty())
            return null;
        return BaseCache.load("group1_db0", session, false, cache, h -> {
            AccountBean b = BaseCache.fill(new AccountBean(), h);
            b.redis_key = session;
            return b;
        });
    }

    public static AccountBean getAccount(int uid) {
        return getAccount(genKey(uid));
    }

    public static void clearData() {
        cache.clear();
    }
}
