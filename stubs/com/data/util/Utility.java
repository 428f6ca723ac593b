// Stand-in for the shared data layer's utilities (com.data), which cannot be had.
package com.data.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;

import redis.clients.jedis.Jedis;

public class Utility {
    private static final Logger log = Logger.getLogger(Utility.class);

    /** Code for "not enough diamonds" (as createGroupRoom's failed debit). */
    private static final int NO_DIAMO = 7;

    /** [0, balance after] after debiting, or [1, balance] without debiting when short. */
    private static final String PAY_LUA =
            "local d = tonumber(redis.call('HGET', KEYS[1], 'diamo') or '0') or 0\n"
            + "local p = tonumber(ARGV[1])\n"
            + "if d < p then return {1, d} end\n"
            + "return {0, redis.call('HINCRBY', KEYS[1], 'diamo', -p)}";

    private static final String DEL_ROOM_LUA =
            "if redis.call('HGET', KEYS[1], 'room') == ARGV[1] then redis.call('HDEL', KEYS[1], 'room') end\n"
            + "return 0";

    /**
     * The parentId chain of a member upward through the db10 member hashes (the member first when
     * self); null when the member's hash is missing.
     */
    public static List<Integer> getMemberParents(Jedis jedis10, int groupId, int uid, boolean self) {
        String key = GroupMemberCache.genKey(groupId, uid);
        String par = jedis10.hget(key, "parentId");
        if (par == null && !jedis10.exists(key))
            return null;
        List<Integer> list = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        seen.add(uid);
        if (self)
            list.add(uid);
        int p = toInt(par);
        while (p > 0 && seen.add(p)) {
            list.add(p);
            p = toInt(jedis10.hget(GroupMemberCache.genKey(groupId, p), "parentId"));
        }
        return list;
    }

    /** The member's ancestors, on a connection of its own. */
    public static List<Integer> getMemberParents(int groupId, int uid) {
        try (Jedis jedis10 = Redis.use("group1_db10").getJedis()) {
            return getMemberParents(jedis10, groupId, uid, false);
        }
    }

    /**
     * uid (when self) followed by the descendant partners of its par_list set; a missing set is
     * built first from group_member.
     */
    public static List<Integer> getChildParentList(int groupId, int uid, boolean self) {
        Set<String> set;
        String key = GroupCache.genParListKey(groupId, uid);
        try (Jedis jedis10 = Redis.use("group1_db10").getJedis()) {
            if (!jedis10.exists(key))
                buildParList(jedis10, groupId, uid, key);
            set = jedis10.smembers(key);
        }
        List<Integer> list = new ArrayList<>();
        if (self)
            list.add(uid);
        for (String s : set) {
            int id = toInt(s);
            if (id > 0 && id != uid)
                list.add(id);
        }
        return list;
    }

    /** Stores in key every member below uid along parentId, at any depth, whose partnerLev > 0. */
    private static void buildParList(Jedis jedis10, int groupId, int uid, String key) {
        ITArray rows;
        try {
            rows = DataBase.use().executeQueryByTArrayLogin(
                    "SELECT uid, parentId, partnerLev FROM group_member WHERE groupId = ?",
                    new String[] { String.valueOf(groupId) });
        } catch (Exception e) {
            log.error("par_list group:" + groupId + " uid:" + uid + " error:" + e);
            return;
        }
        Set<Integer> below = new HashSet<>();
        below.add(uid);
        List<String> partners = new ArrayList<>();
        for (boolean grown = true; grown;) {
            grown = false;
            for (int i = 0; i < rows.size(); i++) {
                ITObject row = rows.getTObject(i);
                int id = row.getInt("uid");
                if (below.contains(row.getInt("parentId")) && below.add(id)) {
                    grown = true;
                    if (row.getInt("partnerLev") > 0)
                        partners.add(String.valueOf(id));
                }
            }
        }
        if (!partners.isEmpty())
            jedis10.sadd(key, partners.toArray(new String[0]));
    }

    public static String getChildParentSql(int groupId, int uid, boolean self) {
        return getChildParentList(groupId, uid, self).stream().map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    /** Runs the statement (type 2: a {call ...}) on the database now; errors are logged. */
    public static void evtdb(int groupId, int type, String sql) {
        try {
            DataBase.use().executeUpdate(sql);
        } catch (Exception e) {
            log.error("evtdb group:" + groupId + " type:" + type + " sql:" + sql + " error:" + e);
        }
    }

    /** Debits the session's diamo: [0, balance after], [1, balance] when short, null on error. */
    public static ArrayList<Long> payDiamo(Jedis jedis0, String session, int pay) {
        try {
            Object r = jedis0.eval(PAY_LUA, Collections.singletonList(session),
                    Collections.singletonList(String.valueOf(pay)));
            ArrayList<Long> list = new ArrayList<>();
            for (Object o : (List<?>) r)
                list.add((Long) o);
            return list;
        } catch (Exception e) {
            log.error("payDiamo session:" + session + " pay:" + pay + " error:" + e);
            return null;
        }
    }

    /** Records a spend already debited. */
    public static void payDiamo(int reason, int uid, int gameId, int pay, int curDiamo, int groupId, int pid) {
        log.info("diamo reason:" + reason + " uid:" + uid + " game:" + gameId + " pay:" + pay + " cur:"
                + curDiamo + " group:" + groupId + " pid:" + pid);
    }

    /** Gives pay back to the payer and records it. */
    public static void payDiamo(int reason, int uid, int gameId, int pay, int groupId, int pid) {
        try (Jedis jedis0 = Redis.use("group1_db0").getJedis()) {
            long cur = jedis0.hincrBy(AccountCache.genKey(uid), "diamo", pay);
            payDiamo(reason, uid, gameId, -pay, (int) cur, groupId, pid);
        } catch (Exception e) {
            log.error("payDiamo refund uid:" + uid + " pay:" + pay + " error:" + e);
        }
    }

    /** 0 when the session's diamo covers pay, else the "no diamonds" code. */
    public static int checkRoomDiamo(Jedis jedis0, String session, int pay) {
        String d = jedis0.hget(session, "diamo");
        long diamo = d == null ? 0 : (long) Double.parseDouble(d);
        return diamo >= pay ? 0 : NO_DIAMO;
    }

    /** Clears the session's room link if it is roomKey. */
    public static void delRoomBySession(Jedis jedis0, String session, String roomKey) {
        jedis0.eval(DEL_ROOM_LUA, Collections.singletonList(session), Collections.singletonList(roomKey));
    }

    /** The session's live room key (room:<id>), or null. */
    public static String getOldRoomV2(Jedis jedis0, int x, String session, int uid) {
        String room = jedis0.hget(session, "room");
        if (room == null || room.isEmpty() || !jedis0.exists(room))
            return null;
        String status = jedis0.hget(room, "status");
        if ("2".equals(status) || "3".equals(status))
            return null;
        return room;
    }

    /** The db5 record hash recKey as an object, with military_id = recKey; null when missing. */
    public static ITObject getMilitaryList(Jedis jedis5, String recKey, String platform) {
        if (recKey == null || recKey.isEmpty())
            return null;
        Map<String, String> hash = jedis5.hgetAll(recKey);
        if (hash.isEmpty())
            return null;
        ITObject obj = TObject.newInstance();
        for (Map.Entry<String, String> e : hash.entrySet())
            obj.putString(e.getKey(), e.getValue());
        obj.putString("military_id", recKey);
        obj.putString("create_time", hash.getOrDefault("create_time", ""));
        return obj;
    }

    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
