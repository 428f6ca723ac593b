// Stand-in for the shared data layer's game bean (com.data), which cannot be had.
package com.data.bean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

/** A game hash game:<id> in db1. */
public class GameBean {
    public int gameType;
    public int maxPlayers;
    /** pay<opt>_<players> fields: price. */
    public Map<String, Integer> pay = new HashMap<>();
    /** opt<N> fields: N to round count. */
    public Map<Integer, Integer> opt = new HashMap<>();
    /** Game-server hash names of the comma-separated svr_list field. */
    public Set<String> svr_list = new HashSet<>();

    private final Map<String, String> info = new HashMap<>();

    public GameBean(Map<String, String> hash) {
        for (Map.Entry<String, String> e : hash.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (k.matches("pay\\d+_\\d+")) {
                Integer n = toInt(v);
                if (n != null) pay.put(k, n);
            } else if (k.matches("opt\\d+")) {
                Integer n = toInt(v);
                if (n != null) opt.put(Integer.parseInt(k.substring(3)), n);
            } else if (k.equals("svr_list")) {
                for (String s : v.split(",")) {
                    if (!s.trim().isEmpty()) svr_list.add(s.trim());
                }
            } else if (!k.equals("cache_ver")) {
                info.put(k, v);
            }
        }
        Integer n = toInt(hash.get("gameType"));
        gameType = n == null ? 0 : n;
        n = toInt(hash.get("maxPlayers"));
        maxPlayers = n == null ? 0 : n;
    }

    /** The game's plain fields, a fresh object on each call. */
    public ITObject getTObject() {
        ITObject obj = TObject.newInstance();
        for (Map.Entry<String, String> e : info.entrySet()) {
            Integer n = toInt(e.getValue());
            if (n != null) obj.putInt(e.getKey(), n);
            else obj.putString(e.getKey(), e.getValue());
        }
        return obj;
    }

    private static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
