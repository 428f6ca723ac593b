package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GameBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GameCache;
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
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class GroupService {

    public static final ITObject getMembers(int groupId, int uid, int limit, int num)
            throws Exception {

        ITObject obj1 = TObject.newInstance();
        String sql = "SELECT uid,hp,join_time,lev,parentId,partnerLev,ban ";

        String order_sql = "ORDER BY lev ASC, join_time DESC";

        GroupCache.getGroup(groupId);
        GroupMemberBean mgr_gmb = GroupCache.getMember(groupId, uid);
        boolean mgr = mgr_gmb.lev < 3 ? true : false;

        String where = "FROM group_member WHERE groupId = " + groupId;
        String count_where = where;

        if (!mgr) {
            if (limit > 0) {
                limit -= 1;
            }
            count_where += String.format(" AND (parentId=%s or uid=%s)", uid, uid);
            where += String.format(" and partnerLev=0 AND parentId=%s", uid, uid);
        }

        String limit_sql = String.format("limit %s,%s", limit, num);
        sql = String.format("%s %s %s %s", sql, where, order_sql, limit_sql);
        // 获取群成员总数
        if (limit == 0) {
            String count_sql = String.format("SELECT (SELECT COUNT(1) %s) num,(SELECT IFNULL(SUM(hp),0) %s) t_hp1",
                    count_where, count_where);
            ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
            if (arr.size() > 0) {
                ITObject obj = arr.getTObject(0);
                obj1.putLong("member_num", obj.getLong("num"));
                obj1.putLong("hp_num1", obj.getDouble("t_hp1").longValue());
                obj1.putLong("hp_num2", 0l);
            } else {
                obj1.putLong("member_num", 0l);
                obj1.putLong("hp_num1", 0l);
                obj1.putLong("hp_num2", 0l);
            }
        }

        ITArray arr = TArray.newInstance();
        // 非管理者，将自己放在第一个
        if (!mgr && limit == 0) {
            ITObject obj = TObject.newInstance();
            obj.putInt("uid", uid);
            obj.putInt("join_time", mgr_gmb.join_time);
            obj.putInt("last_time", mgr_gmb.last_time);
            obj.putInt("permission", mgr_gmb.permission);
            obj.putInt("parentId", mgr_gmb.parentId);
            AccountBean acc = AccountCache.getAccount(uid);
            obj.putString("nick", acc.nick);
            obj.putString("portrait", acc.portrait);
            if (mgr_gmb.parentId > 0) {
                AccountBean parent_acc = AccountCache.getAccount(mgr_gmb.parentId);
                if (parent_acc != null) {
                    obj.putString("parentId_nick", parent_acc.nick);
                } else {
                    String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'", mgr_gmb.parentId);
                    ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
                    if (resultArray.size() == 0) {
                        obj.putString("parentId_nick", "");
                    } else {
                        ITObject userData = resultArray.getTObject(0);
                        obj.putString("parentId_nick", userData.getUtfString("nick"));
                    }
                }
            } else {
                obj.putString("parentId_nick", "");
            }

            obj.putInt("partnerLev", mgr_gmb.partnerLev);
            obj.putInt("ban", mgr_gmb.ban);
            obj.putInt("lev", 3);
            String ugm_key = GroupMemberCache.genKey(groupId, uid);
            String hp = Redis.use("group1_db10").hget(ugm_key, "hp");
            obj.putLong("hp", Long.parseLong(hp));

            arr.addTObject(obj);
        }
        ITArray arr1 = DataBase.use().executeQueryByTArray(sql);
        if (arr1.size() > 0) {
            for (int i = 0; i < arr1.size(); i++) {
                ITObject obj = arr1.getTObject(i);
                int memberUid = obj.getInt("uid");
                AccountBean acc = AccountCache.getAccount(memberUid);
                if (acc != null) {
                    obj.putString("nick", acc.nick);
                    obj.putString("portrait", acc.portrait);
                } else {
                    obj.putString("nick", "");
                    obj.putString("portrait", "");
                }
                if (obj.getInt("parentId") > 0) {
                    AccountBean parent_acc = AccountCache.getAccount(obj.getInt("parentId"));
                    if (parent_acc != null) {
                        obj.putString("parentId_nick", parent_acc.nick);
                    } else {
                        String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'", obj.getInt("parentId"));
                        ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
                        if (resultArray.size() == 0) {
                            obj.putString("parentId_nick", "");
                        } else {
                            ITObject userData = resultArray.getTObject(0);
                            obj.putString("parentId_nick", userData.getUtfString("nick"));
                        }
                    }
                } else {
                    if (mgr_gmb.lev == 1 && uid != obj.getInt("uid")) { // 如果列表玩家和查看用户不是同一个玩家，且查看用户是群主，设置parentId为群主id
                        AccountBean uid_acc = AccountCache.getAccount(uid);
                        obj.putInt("parentId", uid);
                        obj.putString("parentId_nick", uid_acc.nick);
                    } else {
                        obj.putString("parentId_nick", "");
                    }
                }
                GroupMemberBean gmb = GroupCache.getMember(groupId, memberUid);
                if (gmb == null) {
                    arr1.del(i);
                    --i;
                    continue;
                }
                obj.putInt("last_time", gmb.last_time);
                obj.putInt("permission", gmb.permission);
                obj.putInt("score", gmb.score);

                String ugm_key = GroupMemberCache.genKey(groupId, memberUid);
                String group_ban = Redis.use("group1_db10").hget(ugm_key, "group_ban");
                if (StringUtil.isEmpty(group_ban) == false && Integer.parseInt(group_ban) == 1) {
                    obj.putInt("group_ban", 1);
                } else {
                    obj.putInt("group_ban", 0);
                }

                arr.addTObject(obj);

            }
        }

        obj1.putTArray("members", arr);
        obj1.putInt("limit", limit);

        return obj1;
    }

    /*
    ** 获取玩家所有下级
    **
    */
    public static HashSet<Integer> getMemberAllChildren(int groupId, int tagId) {

        String gm_key = GroupMemberCache.genKey(groupId, tagId);
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        HashSet<Integer> hashSet = new HashSet<Integer>();
        hashSet.add(tagId);
        RedisLock lock = new RedisLock(gm_key, jedis10);

        try {
            boolean isPartner = false;
            GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
            if (gmb.partnerLev > 0)
                isPartner = true;

            // 如果不是合伙人返回
            if (isPartner == false) {
                return hashSet;
            }
            ArrayList<Integer> arrayList = new ArrayList<Integer>();
            arrayList.add(tagId);
            while (arrayList.isEmpty() == false) {

                ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
                arrayListTemp.addAll(arrayList);
                arrayList.clear();
                for (int i = 0; i < arrayListTemp.size(); i++) {

                    int tmpTagId = arrayListTemp.get(i);
                    String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);

                    String sql = String.format("select uid from group_member where " + "groupId = %s and (parentId in(%s) or uid = %s)",
                            groupId, child_list2, tmpTagId);

                    ITArray tmplist = DataBase.use().executeQueryByTArray(sql);

                    if (tmplist.size() > 0) {
                        for (int j = 0; j < tmplist.size(); j++) {
                            ITObject tem = tmplist.getTObject(j);
                            int childId = tem.getInt("uid");

                            if (hashSet.contains(childId) == false) {
                                hashSet.add(childId);
                                arrayList.add(childId);
                            }
                        }
                    }

                }

            }

        } catch (Exception e) {
            return hashSet;
        } finally {
            lock.unlock();
        }

        return hashSet;
    }

    // 返回自身及所有下级uid，以逗号分隔，只继续展开合伙人
    public static String getMemberAllChildren2(int groupId, int tagId) {
        String gm_key = GroupMemberCache.genKey(groupId, tagId);
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        HashSet<Integer> hashSet = new HashSet<Integer>();
        hashSet.add(tagId);
        String list = "";

        new RedisLock(gm_key, jedis10);

        try {

            boolean isPartner = false;
            GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
            if (gmb.partnerLev > 0)
                isPartner = true;

            if (isPartner) {
                ArrayList<Integer> arrayList = new ArrayList<Integer>();
                arrayList.add(tagId);
                while (arrayList.isEmpty() == false) {

                    ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
                    arrayListTemp.addAll(arrayList);
                    arrayList.clear();
                    for (int i = 0; i < arrayListTemp.size(); i++) {

                        int tmpTagId = arrayListTemp.get(i);
                        String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);

                        String sql = String.format(
                                "select uid,partnerLev from group_member where " + "groupId = %s and (parentId in(%s) or uid = %s)", groupId,
                                child_list2, tmpTagId);

                        ITArray tmplist = DataBase.use().executeQueryByTArray(sql);

                        if (tmplist.size() > 0) {
                            for (int j = 0; j < tmplist.size(); j++) {
                                ITObject tem = tmplist.getTObject(j);
                                int childId = tem.getInt("uid");
                                int partnerLev = tem.getInt("partnerLev");

                                if (hashSet.contains(childId) == false) {
                                    hashSet.add(childId);
                                    if (partnerLev > 0) {
                                        arrayList.add(childId);
                                    }
                                }
                            }
                        }

                    }

                }
            }

        } catch (Exception e) {
        }

        list += "" + tagId;
        hashSet.remove(tagId);
        for (Integer iid : hashSet) {
            list += ("," + iid);
        }

        return list;
    }


    // 按parentId逐层查询下级，返回自身及所有下级uid，以逗号分隔
    public static String getMemberAllChildren3(int groupId, int tagId) {
        HashSet<Integer> hashSet = new HashSet<Integer>();
        hashSet.add(tagId);
        String list = "";

        try {

            boolean isPartner = false;
            GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
            if (gmb.partnerLev > 0)
                isPartner = true;

            if (isPartner) {

                String sql = "";
                ArrayList<Integer> arrayList = new ArrayList<Integer>();
                arrayList.add(tagId);
                while (arrayList.isEmpty() == false) {

                    String strParentId = "" + arrayList.get(0);
                    for (int i = 1; i < arrayList.size(); i++) {
                        strParentId += "," + arrayList.get(i);
                    }
                    arrayList.clear();

                    sql = String.format("select uid,partnerLev from group_member where "
                            + "groupId = %s and (parentId in(%s))", groupId, strParentId);

                    ITArray tmplist = DataBase.use().executeQueryByTArray(sql);

                    if (tmplist.size() > 0) {
                        for (int j = 0; j < tmplist.size(); j++) {
                            ITObject tem = tmplist.getTObject(j);
                            int childId = tem.getInt("uid");
                            int partnerLev = tem.getInt("partnerLev");

                            if (hashSet.contains(childId) == false) {
                                hashSet.add(childId);
                                if (partnerLev > 0) {
                                    arrayList.add(childId);
                                }
                            }
                        }
                    }

                }

            }

        } catch (Exception e) {
        }

        list += "" + tagId;
        hashSet.remove(tagId);
        for (Integer iid : hashSet) {
            list += ("," + iid);
        }

        return list;
    }

    public static final ITObject getAllplay(int groupId, int uid) throws Exception {
        ITArray games = new TArray();
        ITArray togames = new TArray();
        Jedis jedis1 = Redis.use("group1_db1").getJedis();
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        ITObject obj1 = TObject.newInstance();
        try {

            Set<String> list = jedis1.zrevrangeByScore("online_games", 1000, 1);

            for (String game : list) {
                int gameId = Integer.parseInt(game);
                GameBean gb = GameCache.getGame(gameId);
                if (gb == null)
                    continue;

                ITObject gameObj = gb.getTObject();
                for (Map.Entry<String, Integer> entry : gb.pay.entrySet()) {
                    gameObj.putInt(entry.getKey(), entry.getValue());
                }
                games.addTObject(gameObj);
            }

            String gm_key = GroupMemberCache.genKey(groupId, uid);
            String gameids = jedis10.hget(gm_key, "games");

            if (StringUtil.isNotEmpty(gameids)) {
                String[] tmp = gameids.split(",");
                for (String gtmp : tmp) {
                    togames.addString(gtmp);
                }
            }
            obj1.putTArray("togames", togames);
        } finally {
            jedis1.close();
            jedis10.close();
        }
        obj1.putTArray("games", games);
        return obj1;
    }

    public static final void setBanplay(int groupId, int uid, String bans) throws Exception {
        GroupMemberBean tag_bean = GroupCache.getMember(groupId, uid);
        if (tag_bean == null) {
            throw new WebException(1002);
        }
        GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
        if (mng_bean == null) {
            throw new WebException(1002);
        }

        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        String gm_key = GroupMemberCache.genKey(groupId, uid);
        RedisLock lock = new RedisLock(gm_key, jedis10);

        try {

            jedis10.hset(tag_bean.redis_key, "games", bans);

            BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, uid));

            String opt1 = jedis10.hget(gm_key, "opt");

            if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
                throw new WebException(1002);
            }

            boolean isPartner = false;
            GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
            if (gmb.partnerLev > 0)
                isPartner = true;

            // 合伙人：同步设置所有下级
            if (isPartner == true) {
                HashSet<Integer> hashSet = new HashSet<Integer>();
                hashSet.add(uid);
                ArrayList<Integer> arrayList = new ArrayList<Integer>();
                arrayList.add(uid);
                gm_key = GroupMemberCache.genKey(groupId, uid);
                BaseCache.updateCacheVer(jedis10, gm_key);
                while (arrayList.isEmpty() == false) {

                    ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
                    arrayListTemp.addAll(arrayList);
                    arrayList.clear();
                    for (int i = 0; i < arrayListTemp.size(); i++) {

                        int tmpTagId = arrayListTemp.get(i);
                        String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);

                        String sql = String.format("select uid from group_member where "
                                + "groupId = %s and (parentId in(%s) or uid = %s)", groupId, child_list2, tmpTagId);

                        ITArray tmplist = DataBase.use().executeQueryByTArray(sql);

                        if (tmplist.size() > 0) {
                            for (int j = 0; j < tmplist.size(); j++) {
                                ITObject tem = tmplist.getTObject(j);
                                int childId = tem.getInt("uid");

                                if (hashSet.contains(childId) == false) {
                                    gm_key = GroupMemberCache.genKey(groupId, childId);
                                    jedis10.hset(gm_key, "games", bans);
                                    BaseCache.updateCacheVer(jedis10, gm_key);
                                    hashSet.add(childId);
                                    arrayList.add(childId);
                                }
                            }
                        }
                    }

                }
            } else {

                jedis10.hset(gm_key, "games", bans);
                BaseCache.updateCacheVer(jedis10, gm_key);
            }
        } finally {

            lock.unlock();
        }
    }
}
