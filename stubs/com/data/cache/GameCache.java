// Stand-in for the shared data layer's game cache (com.data), which cannot be had.
package com.data.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.data.bean.GameBean;

/** Game hashes game:<id> in db1. */
public class GameCache {
    private static final Map<String, BaseCache.Entry> cache = new ConcurrentHashMap<>();

    public static GameBean getGame(int gameId) {
        return BaseCache.load("group1_db1", "game:" + gameId, false, cache, GameBean::new);
    }
}
