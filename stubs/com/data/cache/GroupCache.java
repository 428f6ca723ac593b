// Stand-in for the shared data layer's group cache (com.data), which cannot be had.
package com.data.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
import com.taurus.core.entity.TObject;

/** Groups and plays (db11), members (db10), and the group-scoped key names. */
public class GroupCache {
    private static final Map<String, BaseCache.Entry> groups = new ConcurrentHashMap<>();
    private static final Map<String, BaseCache.Entry> members = new ConcurrentHashMap<>();
    private static final Map<String, BaseCache.Entry> plays = new ConcurrentHashMap<>();

    public static GroupBean getGroup(int groupId) {
        String key = genKey(groupId);
        return BaseCache.load("group1_db11", key, true, groups, h -> {
            GroupBean b = BaseCache.fill(new GroupBean(), h);
            b.redis_key = key;
            return b;
        });
    }

    public static GroupMemberBean getMember(int groupId, int uid) {
        String key = GroupMemberCache.genKey(groupId, uid);
        return BaseCache.load("group1_db10", key, true, members, h -> {
            GroupMemberBean b = BaseCache.fill(new GroupMemberBean(), h);
            b.redis_key = key;
            return b;
        });
    }

    public static GroupPlayBean getPlay(int groupId, int pid) {
        return BaseCache.load("group1_db11", genPlayKey(groupId, pid), true, plays, h -> {
            GroupPlayBean b = BaseCache.fill(new GroupPlayBean(), h);
            b.hpConfig = h.getOrDefault("hpData", "");
            try {
                Integer n = TObject.newFromJsonData(b.config).getInt("maxPlayers");
                b.maxPlayers = n == null ? 0 : n;
            } catch (Exception e) {
                b.maxPlayers = 0;
            }
            return b;
        });
    }

    public static void clearData() {
        groups.clear();
        members.clear();
        plays.clear();
    }

    public static String genKey(int groupId) {
        return "g{" + groupId + "}";
    }

    public static String genPlayKey(int groupId, int pid) {
        return genKey(groupId) + ":play:" + pid;
    }

    public static String genPidsKey(int groupId) {
        return genKey(groupId) + ":pids";
    }

    public static String genRoomsKey(int groupId) {
        return genKey(groupId) + ":rooms";
    }

    public static String genJoinsKey(int groupId) {
        return genKey(groupId) + ":joins";
    }

    public static String genGroupsKey(int uid) {
        return "u{" + uid + "}:groups";
    }

    public static String genRewardKey(int groupId, int pid) {
        return genKey(groupId) + ":reward:p" + pid;
    }

    public static String genXiPaiRewardKey(int groupId, int pid) {
        return genKey(groupId) + ":xipai_reward:p" + pid;
    }

    public static String genParListKey(int groupId, int uid) {
        return genKey(groupId) + ":par_list:" + uid;
    }

    public static String genMemberListKey(int groupId, int uid) {
        return genKey(groupId) + ":member_list:" + uid;
    }

    public static String genMailKey(int groupId, int uid) {
        return genKey(groupId) + ":mail:" + uid;
    }

    public static String genMailTipKey(int groupId) {
        return genKey(groupId) + ":mail_tip";
    }
}
