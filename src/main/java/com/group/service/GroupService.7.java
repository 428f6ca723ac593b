package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.DateUtils;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * Static helpers over the group member hashes (Redis db10), reward sorted sets and the account
 * table. Every Jedis taken from a pool here is closed in a finally block.
 */
public class GroupService {
    private static final Logger log = Logger.getLogger(GroupService.class);

    /**
     * 查找用户身边的人 find 用户团内id queryId 被查询用户
     */
    public static final ITObject findMember(int groupId, int uid, int queryId,
            String tagName) throws Exception {
        ITObject obj = TObject.newInstance();
        ITArray array = TArray.newInstance();
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        try {
            // The parent chain of the queried member, not of the caller. The visibility check
            // below tests whether the caller appears in it.
            List<Integer> memberParents = Utility.getMemberParents(jedis10,
                    groupId, queryId,
                    true);
            String ugm_key = GroupMemberCache.genKey(groupId, uid);
            String lev = jedis10.hget(ugm_key, "lev");
            // A caller with no "lev" field is treated as level 3, the most restricted view.
            int _lev = StringUtil.isNotEmpty(lev) ? Integer.parseInt(lev) : 3;
            String gm_key = GroupMemberCache.genKey(groupId, queryId);
            Map<String, String> map = null;
            // A non-positive queryId skips the direct lookup, so only the tag search below can add
            // members.
            if (queryId > 0) {
                map = jedis10.hgetAll(gm_key);
                // A missing hash comes back as an empty map, so the size test must come first.
                // Members with opt 2 are treated as absent, as findMember1 also does.
                if (map.size() != 0 && Integer.parseInt(map.get("opt")) != 2) {
                    int parentId = Integer.parseInt(map.get("parentId")); // 身边人
                    // Levels other than 3 see any member. A level 3 caller sees the queried member
                    // only if it has a parent and the caller is somewhere above it in the chain.
                    if (_lev != 3 // 团长和管理看自己身边的人
                            || (parentId != 0
                                    && memberParents.contains(uid))) {// 玩家只能看属于自己下面的人
                        ITObject temp = TObject.newInstance();
                        temp.putInt("uid", queryId);
                        temp.putLong("hp", Long.parseLong(map.get("hp")));
                        temp.putInt("join_time",
                                Integer.parseInt(map.get("join_time")));
                        temp.putInt("lev", Integer.parseInt(map.get("lev")));
                        temp.putInt("parentId",
                                Integer.parseInt(map.get("parentId")));
                        temp.putInt("queueid",
                                Integer.parseInt(map.get("queueid") == null ? "0"
                                        : map.get("queueid")));
                        temp.putInt("seeid",
                                Integer.parseInt(map.get("seeid") == null ? "0"
                                        : map.get("seeid")));
                        // The parent nick is read from the account cache first. It falls back to a
                        // database query, and is left empty when no row exists.
                        if (Integer.parseInt(map.get("parentId")) > 0) {
                            AccountBean parent_acc = AccountCache
                                    .getAccount(Integer.parseInt(map
                                            .get("parentId")));
                            if (parent_acc != null) {
                                temp.putString("parentId_nick",
                                        parent_acc.nick);
                            } else {
                                String sql2 = String
                                        .format(
                                                "SELECT nick FROM account WHERE id ='%d'",
                                                Integer.parseInt(map
                                                        .get("parentId")));
                                ITArray resultArray = DataBase
                                        .use()
                                        .executeQueryByTArray(sql2);
                                if (resultArray.size() == 0) {
                                    temp.putString("parentId_nick", "");
                                } else {
                                    ITObject userData = resultArray
                                            .getTObject(0);
                                    temp.putString("parentId_nick",
                                            userData.getUtfString("nick"));
                                }
                            }
                        } else {
                            // A member without a parent, viewed by a level 1 caller other than
                            // themselves, is shown with the caller as parent.
                            if (_lev == 1 && uid != queryId) {
                                AccountBean uid_acc = AccountCache
                                        .getAccount(uid);
                                temp.putInt("parentId", uid);
                                temp.putString("parentId_nick", uid_acc.nick);
                            } else {
                                temp.putString("parentId_nick", "");
                            }
                        }
                        temp.putInt("partnerLev",
                                Integer.parseInt(map.get("partnerLev")));
                        temp.putInt("ban", Integer.parseInt(map.get("ban")));
                        String group_ban = Redis.use("group1_db10").hget(gm_key,
                                "group_ban");
                        // Only a stored value of exactly 1 reports as banned. A missing or empty
                        // field reports 0.
                        if (StringUtil.isEmpty(group_ban)
                                || Integer.parseInt(group_ban) != 1) {
                            temp.putInt("group_ban", 0);
                        } else {
                            temp.putInt("group_ban", 1);
                        }
                        AccountBean acc = AccountCache.getAccount(queryId);
                        temp.putString("nick", acc.nick);
                        temp.putString("portrait", acc.portrait);
                        String last_time = map.get("last_time");
                        temp.putInt("last_time",
                                StringUtil.isNotEmpty(last_time) ? Integer
                                        .parseInt(last_time) : 0);
                        String permission = map.get("permission");
                        temp.putInt("permission", StringUtil
                                .isNotEmpty(permission) ? Integer
                                .parseInt(permission) : 0);
                        temp.putInt("queueid",
                                Integer.parseInt(map.get("queueid") == null ? "0"
                                        : map.get("queueid")));
                        temp.putInt("seeid",
                                Integer.parseInt(map.get("seeid") == null ? "0"
                                        : map.get("seeid")));
                        Jedis jedis1b = Redis.use("group1_db1").getJedis();
                        try {
                            // A missing gods_value entry is reported as -1, so 0 stays a distinct
                            // stored value.
                            String diaokongid = jedis1b.hget("gods_value",
                                    Integer.toString(acc.id));
                            if (StringUtil.isNotEmpty(diaokongid)) {
                                temp.putInt("diaokongid",
                                        Integer.parseInt(diaokongid));
                            } else {
                                temp.putInt("diaokongid", -1);
                            }
                        } finally {
                            jedis1b.close();
                        }
                        Jedis jedis9 = Redis.use("group1_db9").getJedis();
                        try {
                            // The window is the 24 hours starting at getBeginDay(). For example, a
                            // begin of 1000 gives begintime 1000 and endtime 87400.
                            int endtime = DateUtils.getBeginDay() + 24 * 3600;
                            int begintime = endtime - 24 * 3600;
                            GroupLogService.getMemberData(jedis9, acc.id, temp,
                                    groupId, 0, begintime, endtime, false, false);
                        } finally {
                            jedis9.close();
                        }
                        array.addTObject(temp);
                    }
                }
            }
            // The tag search adds members matched by numeric id, on top of any direct hit above.
            if (StringUtil.isNotEmpty(tagName)) {
                // the account id is numeric, so only a parsed number goes into the SQL
                Long tagId = null;
                try {
                    tagId = Long.valueOf(tagName.trim());
                } catch (NumberFormatException e) {
                    tagId = null;
                }
                ITArray arr;
                // A tag that is not a whole number yields an empty result rather than an error.
                if (tagId == null) {
                    arr = TArray.newInstance();
                } else {
                    String sql = String
                            .format(
                                    "select id from account as a right join group_member as b on a.id = b.uid and b.groupId =%s where id ='%d'",
                                    groupId, tagId.longValue());
                    // The right join keeps an id row even when that account has no membership in
                    // the group. Such ids are then filtered out by the opt check on the member
                    // hash.
                    arr = DataBase.use().executeQueryByTArray(sql);
                }
                if (arr.size() > 0) {
                    for (int i = 0; i < arr.size(); i++) {
                        int tag = arr.getTObject(i).getInt("id");
                        // A tag equal to queryId is skipped so the same member is not listed
                        // twice.
                        if (queryId <= 0 || tag != queryId) {
                            gm_key = GroupMemberCache.genKey(groupId, tag);
                            map = jedis10.hgetAll(gm_key);
                            // Here a missing opt field is tolerated, so hashes without opt are
                            // skipped instead of failing the parse.
                            if (map != null && map.get("opt") != null
                                    && map.size() != 0
                                    && Integer.parseInt(map.get("opt")) != 2) {
                                int parentId = Integer.parseInt(map
                                        .get("parentId")); // 身边人
                                // This branch is stricter than the direct lookup. A level 3 caller
                                // sees only members whose direct parent is the caller, not deeper
                                // descendants.
                                if (_lev != 3 // 团长和管理看自己身边的人
                                        || (parentId != 0 // 玩家只能看自己的直属下级
                                                && parentId == uid)) {// 玩家只能看属于自己下面的人
                                    ITObject temp = TObject.newInstance();
                                    temp.putInt("uid", tag);
                                    temp.putInt("hp",
                                            Integer.parseInt(map.get("hp")));
                                    temp.putInt("join_time",
                                            Integer.parseInt(map
                                                    .get("join_time")));
                                    temp.putInt("lev",
                                            Integer.parseInt(map.get("lev")));
                                    temp.putInt("parentId",
                                            Integer.parseInt(map
                                                    .get("parentId")));
                                    temp.putInt(
                                            "queueid",
                                            Integer.parseInt(map
                                                    .get("queueid") == null ? "0"
                                                    : map.get("queueid")));
                                    temp.putInt(
                                            "seeid",
                                            Integer.parseInt(map.get("seeid") == null ? "0"
                                                    : map.get("seeid")));
                                    Jedis jedis1b = Redis.use("group1_db1")
                                            .getJedis();
                                    try {
                                        String diaokongid = jedis1b.hget(
                                                "gods_value",
                                                Integer.toString(tag));
                                        if (StringUtil.isNotEmpty(diaokongid)) {
                                            temp.putInt("diaokongid",
                                                    Integer.parseInt(diaokongid));
                                        } else {
                                            temp.putInt("diaokongid", -1);
                                        }
                                    } finally {
                                        jedis1b.close();
                                    }
                                    if (Integer
                                            .parseInt(map.get("parentId")) > 0) {
                                        AccountBean parent_acc = AccountCache
                                                .getAccount(Integer
                                                        .parseInt(map
                                                                .get("parentId")));
                                        if (parent_acc != null) {
                                            temp.putString("parentId_nick",
                                                    parent_acc.nick);
                                        } else {
                                            String sql2 = String
                                                    .format(
                                                            "SELECT nick FROM account WHERE id ='%d'",
                                                            Integer.parseInt(map
                                                                    .get("parentId")));
                                            ITArray resultArray = DataBase
                                                    .use()
                                                    .executeQueryByTArray(sql2);
                                            if (resultArray.size() == 0) {
                                                temp.putString(
                                                        "parentId_nick", "");
                                            } else {
                                                ITObject userData = resultArray
                                                        .getTObject(0);
                                                temp.putString("parentId_nick",
                                                        userData.getUtfString("nick"));
                                            }
                                        }
                                    } else {
                                        if (_lev == 1 && uid != tag) {
                                            AccountBean uid_acc = AccountCache
                                                    .getAccount(uid);
                                            temp.putInt("parentId", uid);
                                            temp.putString("parentId_nick",
                                                    uid_acc.nick);
                                        } else {
                                            temp.putString("parentId_nick", "");
                                        }
                                    }
                                    temp.putInt(
                                            "partnerLev",
                                            Integer.parseInt(map
                                                    .get("partnerLev")));
                                    temp.putInt("ban",
                                            Integer.parseInt(map.get("ban")));
                                    temp.putInt("queueid",
                                            Integer.parseInt(map.get("queueid") == null ? "0"
                                                    : map.get("queueid")));
                                    temp.putInt("seeid",
                                            Integer.parseInt(map.get("seeid") == null ? "0"
                                                    : map.get("seeid")));
                                    // A missing account gives empty nick and portrait here, unlike
                                    // the direct lookup above.
                                    AccountBean acc = AccountCache
                                            .getAccount(tag);
                                    temp.putString("nick",
                                            acc == null ? "" : acc.nick);
                                    temp.putString("portrait",
                                            acc == null ? "" : acc.portrait);
                                    String last_time = map.get("last_time");
                                    temp.putInt("last_time",
                                            StringUtil.isNotEmpty(last_time) ? Integer
                                                    .parseInt(last_time) : 0);
                                    String permission = map.get("permission");
                                    temp.putInt(
                                            "permission",
                                            StringUtil.isNotEmpty(permission) ? Integer.parseInt(permission) : 0);
                                    Jedis jedis1bb = Redis
                                            .use("group1_db1").getJedis();
                                    try {
                                        String diaokongid = jedis1bb.hget(
                                                "gods_value",
                                                Integer.toString(tag));
                                        if (StringUtil.isNotEmpty(diaokongid)) {
                                            temp.putInt("diaokongid",
                                                    Integer.parseInt(diaokongid));
                                        } else {
                                            temp.putInt("diaokongid", -1);
                                        }
                                    } finally {
                                        jedis1bb.close();
                                    }
                                    array.addTObject(temp);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            jedis10.close();
        }
        obj.putTArray("members", array);
        return obj;
    }

    /**
     * Returns the caller's own uid, hp, nick and portrait. Throws 1002 when the member hash is
     * empty or opt is 2.
     */
    public static final ITObject findMember1(int groupId, int uid)
            throws Exception {
        String gm_key = GroupMemberCache.genKey(groupId, uid);
        Map<String, String> map = Redis.use("group1_db10").hgetAll(gm_key);
        if (map.size() == 0 || Integer.parseInt(map.get("opt")) == 2) {
            throw new WebException(1002);// 牌友不存在
        }
        ITObject obj = TObject.newInstance();
        obj.putInt("uid", uid);
        obj.putLong("hp", Long.parseLong(map.get("hp")));
        AccountBean acc = AccountCache.getAccount(uid);
        obj.putString("nick", acc.nick);
        obj.putString("portrait", acc.portrait);
        return obj;
    }

    /**
     * 获取该玩家在该团中的父关系
     */
    public static final ITArray getMemberParents(int groupId, int uid) {
        ITArray list = TArray.newInstance();
        // A null parent list becomes an empty array, so callers never receive null.
        List<Integer> t_list = Utility.getMemberParents(groupId, uid);
        if (t_list != null) {
            for (Integer n : t_list) {
                list.addInt(n);
            }
        }
        return list;
    }

    /**
     * 获取用户在该团中的父亲
     */
    public static final int getParents(int groupId, int uid) {
        // Returns 0 both for a non-member and for a member without a parent.
        GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
        if (gmb == null) {
            return 0;
        }
        return gmb.parentId;
    }

    /**
     * 获取所有的合伙人信息 getPartners
     */
    public static final ITObject getPartners(int groupId, int uid, int limit,
            int num, int qid) throws Exception {
        ITObject obj1 = TObject.newInstance();
        String qid_sql = "";
        GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
        boolean self = qid == 0 || qid == uid;
        ITArray arr1 = TArray.newInstance();
        // A level 3 caller asking about themselves is placed at the head of the first page only,
        // since limit 0 means offset 0.
        if (self && gmb.lev == 3 && limit == 0) {
            ITObject obj = TObject.newInstance();
            obj.putInt("uid", uid);
            AccountBean acc = AccountCache.getAccount(uid);
            obj.putString("nick", acc.nick);
            obj.putString("portrait", acc.portrait);
            obj.putInt("partnerLev", gmb.partnerLev);
            arr1.addTObject(obj);
        }
        // When qid equals uid the query is skipped, so only the self entry, if any, is returned.
        if (qid != uid) {
            if (qid > 0) {
                qid_sql = "AND uid=" + qid;
            }
            String sql = String
                    .format("SELECT uid,partnerLev FROM group_member where groupId =%s and parentId=%s %s and partnerLev>0 limit %s,%s",
                            groupId, uid, qid_sql, limit, num);
            ITArray arr = DataBase.use().executeQueryByTArray(sql);
            if (arr.size() > 0) {
                for (int i = 0; i < arr.size(); i++) {
                    ITObject obj = arr.getTObject(i);
                    AccountBean acc = AccountCache.getAccount(obj
                            .getInt("uid"));
                    obj.putString("nick", acc.nick);
                    obj.putString("portrait", acc.portrait);
                    arr1.addTObject(obj);
                }
            }
        }
        obj1.putTArray("members", arr1);
        // The offset is echoed back so the client can request the next page.
        obj1.putInt("limit", limit);
        return obj1;
    }

    /**
     * 获取玩家在该团的奖励信息
     */
    public static final void getRewards(int groupId, int parentId, int tagId,
            int partnerLev, ITObject resData) {
        // Only play ids stored with score exactly 11 in db11 carry rewards.
        String gp_key = GroupCache.genPidsKey(groupId);
        Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11.0,
                11.0);
        // With no such plays, resData gets neither "rewards" nor "showxipai".
        if (pids.size() == 0) {
            return;
        }
        boolean isShowXiPai = false;
        GroupBean gb = GroupCache.getGroup(groupId);
        // The group owner always sees the shuffle (xipai) rewards. Other viewers get them only if
        // some play gives them a positive shuffle value.
        if (gb != null && gb.owner == parentId) {
            isShowXiPai = true;
        }
        ITArray arr = TArray.newInstance();
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        try {
            GroupMemberBean uid_bean = GroupCache.getMember(groupId, parentId);
            if (uid_bean == null) {
                return;
            }
            // A level 3 or higher viewer may read only their own values or those of a member below
            // them. Otherwise the method returns without writing anything to resData.
            if (uid_bean.lev >= 3 && parentId != tagId) {
                List<Integer> par_list = Utility.getMemberParents(jedis10,
                        groupId, tagId, true);
                if (par_list == null || !par_list.contains(parentId)) {
                    return;
                }
            }
            for (String str : pids) {
                int pid = Integer.parseInt(str);
                GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
                if (gpb == null) {
                    continue;
                }
                int cur_value = 0;
                int max_value = 0;
                int xipai_cur_value = 0;
                int xipai_max_value = 0;
                String p_reward_key = GroupCache.genRewardKey(groupId, pid);
                Double tem = jedis10.zscore(p_reward_key, tagId + "");
                cur_value = tem == null ? 0 : tem.intValue();
                // For partnerLev 1 the ceiling is the play's configured reward. Otherwise it is
                // the parent's own stored value, so a child can never be shown more than its
                // parent holds.
                if (partnerLev == 1) {
                    max_value = gpb.reward;
                } else {
                    tem = jedis10.zscore(p_reward_key, parentId + "");
                    max_value = tem == null ? 0 : tem.intValue();
                }
                // 以下是洗牌奖励的逻辑
                String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(
                        groupId, pid);
                Double xipai_tem = jedis10.zscore(p_xipai_reward_key, tagId
                        + "");
                xipai_cur_value = xipai_tem == null ? 0 : xipai_tem.intValue();
                if (partnerLev == 1) {
                    xipai_max_value = gpb.xipai_reward;
                } else {
                    xipai_tem = jedis10.zscore(p_xipai_reward_key, parentId
                            + "");
                    xipai_max_value = xipai_tem == null ? 0 : xipai_tem
                            .intValue();
                    // With value type 1 the shuffle ceiling is capped at 100. For example, a
                    // stored 150 is shown as 100.
                    if (gpb.xipai_rewardValueType == 1
                            && xipai_max_value > 99) {
                        xipai_max_value = 100;
                    }
                }
                // 设置洗牌的显示条件
                if (!isShowXiPai) {
                    Double parent_xipai_tem = jedis10.zscore(
                            p_xipai_reward_key, parentId + "");
                    int parent_xipai_cur_value = parent_xipai_tem == null ? 0
                            : parent_xipai_tem.intValue();
                    if (parent_xipai_cur_value > 0) {
                        isShowXiPai = true;
                    }
                }
                ITObject obj = TObject.newInstance();
                obj.putInt("pid", pid);
                obj.putInt("rewardType", gpb.rewardType);
                obj.putInt("xipai_rewardType", gpb.xipai_rewardType);
                obj.putInt("cur_value", cur_value);
                obj.putInt("max_value", max_value);
                log.info("end pid:" + pid);
                log.info("end cur_value:" + cur_value);
                log.info("end max_value:" + max_value);
                obj.putInt("xipai_cur_value", xipai_cur_value);
                obj.putInt("xipai_max_value", xipai_max_value);
                obj.putInt("rewardValueType", gpb.rewardValueType);
                obj.putInt("xipai_rewardValueType", gpb.xipai_rewardValueType);
                arr.addTObject(obj);
            }
        } finally {
            jedis10.close();
        }
        resData.putTArray("rewards", arr);
        resData.putBoolean("showxipai", isShowXiPai);
    }

    /**
     * 给parentId 的下级tagId设置补贴数值。
     */
    public static final int setReward(int groupId, int parentId, int tagId,
            int partnerLev, int pid, int value, boolean all, int isSingle)
            throws Exception {
        log.info("setReward parentId:" + parentId + " tagId:" + tagId + " pid:"
                + pid + " value:" + value + " all:" + all + " isSingle:"
                + isSingle);
        GroupPlayBean gpbm = GroupCache.getPlay(groupId, pid);
        if (gpbm == null) {
            throw new WebException(1007);
        }
        ITObject hpObj = TObject.newFromJsonData(gpbm.hpConfig);
        // A hpConfig without maxRound counts as 0, which falls in the "not 1" class used by the
        // isSingle filter.
        int maxRound = 0;
        if (hpObj.getInt("maxRound") != null) {
            maxRound = hpObj.getInt("maxRound");
        }

        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        // The lock name does not include the group, so every reward write across all groups is
        // serialised. This keeps the read-then-write of scores below consistent.
        RedisLock lock = new RedisLock("group_play_award_lock", jedis10);
        lock.lock(); // 分布式锁lock
        try {

            GroupMemberBean uid_bean = GroupCache.getMember(groupId, parentId);
            if (uid_bean == null) {
                throw new WebException(1002);
            }
            // The same hierarchy rule as getRewards, except here it fails with 1014 instead of
            // returning quietly.
            if (uid_bean.lev >= 3 && parentId != tagId) {
                List<Integer> par_list = Utility.getMemberParents(jedis10,
                        groupId, tagId, true);
                if (par_list == null || !par_list.contains(parentId)) {
                    throw new WebException(1014);
                }
            }
            // 单个设置
            String p_reward_key = GroupCache.genRewardKey(groupId, pid);
            // 检测设置的补贴参数数值是否合法。
            int p_reward = 0;
            if (partnerLev == 1) {
                p_reward = gpbm.reward;
            } else {
                Double tem = jedis10.zscore(p_reward_key, parentId + "");
                p_reward = tem == null ? 0 : tem.intValue();
            }
            // The check happens before any write, so a rejected value leaves every score
            // unchanged.
            if (value > p_reward) {
                return 1;
            }
            // 计算需要减去的差值
            int tagOldReward = 0;
            int diff = 0;
            Double tem = jedis10.zscore(p_reward_key, tagId + "");
            tagOldReward = tem == null ? 0 : tem.intValue();
            // Only a decrease propagates. Raising a child's value never changes the members listed
            // for it.
            if (value < tagOldReward) {
                diff = tagOldReward - value;
            }
            // 更新数据
            if (!all) {
                jedis10.zadd(p_reward_key, value, tagId + "");
                // 更新父级到总补贴中
                if (diff > 0) {
                    List<Integer> listParent = Utility.getChildParentList(
                            groupId, tagId, false);
                    // Each listed member loses the same diff and is floored at 0. For example,
                    // lowering a child from 30 to 20 gives diff 10: a member at 25 becomes 15, and
                    // one at 8 becomes 0.
                    for (Integer parId : listParent) {
                        Double temPar = jedis10.zscore(p_reward_key, parId
                                + "");
                        p_reward = temPar == null ? 0 : temPar.intValue();
                        int newValue = 0;
                        if (p_reward > diff) {
                            newValue = p_reward - diff;
                        }
                        jedis10.zadd(p_reward_key, newValue, parId + "");
                    }
                }

                return 0;
            } else {// 批量设置
                /**
                 * 判断批量设置的百分比是否合法
                 */
                String gp_key = GroupCache.genPidsKey(groupId);
                Set<String> pids = Redis.use("group1_db11").zrangeByScore(
                        gp_key, 11.0, 11.0);
                // Two passes keep the batch all-or-nothing. The first pass only validates against
                // every matching play, and the second pass writes.
                if (pids.size() > 0) {
                    // 第一轮先判断是否合法
                    for (String strPid : pids) {
                        p_reward_key = GroupCache.genRewardKey(groupId,
                                Integer.parseInt(strPid));
                        GroupPlayBean gpb = GroupCache.getPlay(groupId,
                                Integer.parseInt(strPid));
                        // With isSingle set, only plays in the same class as pid are touched. A
                        // play is in one class when its maxRound is 1 and in the other for any
                        // other value.
                        if (isSingle > 0) {
                            ITObject hpObjTemp = TObject
                                    .newFromJsonData(gpb.hpConfig);
                            int tempMaxRound = 0;
                            if (hpObjTemp.getInt("maxRound") != null) {
                                tempMaxRound = hpObjTemp.getInt("maxRound");
                            }
                            if ((maxRound == 1 && tempMaxRound != 1)
                                    || (maxRound != 1 && tempMaxRound == 1)) {
                                continue;
                            }
                        }
                        // Plays with a different value type than pid are neither checked nor
                        // changed, since their values are not comparable.
                        if (gpb.rewardValueType == gpbm.rewardValueType) {
                            int p_reward_max = 0;
                            if (partnerLev == 1) {
                                p_reward_max = gpb.reward;
                            } else {
                                tem = jedis10.zscore(p_reward_key, parentId
                                        + "");
                                p_reward_max = tem == null ? 0 : tem.intValue();
                            }
                            // 检测设置的补贴参数数值是否合法。
                            if (p_reward_max < value) {
                                return 1;
                            }
                        }
                    }

                    // 第二轮开始设置, 是同类型的游戏才批量设置
                    for (String strPid : pids) {
                        tagOldReward = 0;
                        diff = 0;
                        GroupPlayBean gpb = GroupCache.getPlay(groupId,
                                Integer.parseInt(strPid));
                        if (isSingle > 0) {
                            ITObject hpObjTemp = TObject
                                    .newFromJsonData(gpb.hpConfig);

                            int tempMaxRound = 0;
                            if (hpObjTemp.getInt("maxRound") != null) {
                                tempMaxRound = hpObjTemp.getInt("maxRound");
                            }
                            if ((maxRound == 1 && tempMaxRound != 1)
                                    || (maxRound != 1 && tempMaxRound == 1)) {
                                continue;
                            }
                        }
                        if (gpb.rewardValueType == gpbm.rewardValueType) {
                            p_reward_key = GroupCache.genRewardKey(groupId,
                                    Integer.parseInt(strPid));
                            tem = jedis10.zscore(p_reward_key, tagId + "");
                            tagOldReward = tem == null ? 0 : tem.intValue();
                            if (value < tagOldReward) {
                                diff = tagOldReward - value;
                            }
                            // Each play computes its own diff from tagId's old value in that play,
                            // so ancestors are reduced per play.
                            jedis10.zadd(p_reward_key, value, tagId + "");
                            // 更新父级到总补贴中
                            if (diff > 0) {
                                List<Integer> listParent = Utility
                                        .getChildParentList(groupId, tagId,
                                                false);
                                for (Integer parId : listParent) {
                                    Double temPar = jedis10.zscore(p_reward_key,
                                            parId + "");
                                    p_reward = temPar == null ? 0 : temPar
                                            .intValue();
                                    int newValue = 0;
                                    if (p_reward > diff) {
                                        newValue = p_reward - diff;
                                    }
                                    jedis10.zadd(p_reward_key, newValue, parId
                                            + "");
                                }
                            }
                        }
                    }
                }
            }
            return 0;
        } finally {
            lock.unlock();
        }
    }
}
