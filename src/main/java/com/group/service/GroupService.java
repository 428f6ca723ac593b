/*
 * Manages game groups: membership, a partner tree, hp point transfers, per-play settings, rewards,
 * bans and mail. State lives in SQL tables and in several Redis databases, chiefly db11 for group
 * hashes, user group lists, room and play-id sets and join requests, and db10 for member hashes,
 * reward sets, partner lists and mail. Each public method handles one request: it checks the
 * caller's lev (1 owner, 2 manager, 3 member), partnerLev, parent chain or permission bits, locks
 * the keys it changes, writes Redis and SQL, and bumps cache versions. Downline operations walk
 * the parentId tree level by level through SQL.
 */
package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GameBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GameCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.CountUtil;
import com.data.util.Utility;
import com.group.MainServer;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Holds only static members: a logger, limits, permission bits and request handlers that keep no
 * in-memory state between calls. All shared state lives in Redis and SQL, and handlers coordinate
 * through RedisLock on the member, group, joins or pid keys they change.
 */
public class GroupService {
	private static final Logger log = Logger.getLogger(GroupService.class);

	/**
	 * Member cap per group type. applyGroup, verifyJoinGroup and addMember return 1033 once gms
	 * reaches the cap for type 1 or type 2. Groups of any other type have no cap in those checks.
	 */
	public static final int TYPE_1_NUM = 3000000;
	public static final int TYPE_2_NUM = 3000000;
	/**
	 * Bit flags held in a lev 2 member's permission field and tested with &. For example,
	 * permission 5 has PERMISSION_DEL_MEMBER and PERMISSION_HP_OPT but not PERMISSION_ADD_MEMBER.
	 * updateMemberMgr grants 31 to a new lev 2 member, which sets all five bits (1+2+4+8+16).
	 */
	public static final int PERMISSION_DEL_MEMBER = 0x0001;// 0x0001删除成员
	public static final int PERMISSION_ADD_MEMBER = 0x0002;// 0x0002添加成员
	public static final int PERMISSION_HP_OPT = 0x0004;// 0x0004修改记分器
	public static final int PERMISSION_BAN = 0x0008;// 0x0008禁言
	public static final int PERMISSION_BAN_DESKMATE = 0x0010;// 0x0010被成员禁言

	public static final String redisdb = "group1_db9";

	/**
	 * Builds one group's summary for uid, or returns null when the group or uid's membership is
	 * not in the cache. getGroups treats null as a stale list entry and removes it. Only jedis11
	 * is read here, for the room count.
	 */
	private static ITObject getGroupData(int uid, int groupId, Jedis jedis11, Jedis jedis10) {
		GroupBean gb = GroupCache.getGroup(groupId);
		if (gb == null)
			return null;
		GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
		if (gmb == null)
			return null;
		if (uid == gb.owner) {
			// Each time the owner lists the group, its id is added to the db1 robot_group set.
			// sadd keeps a single entry however often this runs.
			Redis.use("group1_db1").sadd("robot_group", Integer.toString(groupId));
		}

		ITObject obj = TObject.newInstance();
		obj.putInt("id", groupId);
		obj.putString("name", gb.name);
		int owner = gb.owner;
		// The owner's uid is revealed only to a lev 1 viewer, and everyone else gets owner 0.
		// o_nick and o_portrait below are still filled for every viewer.
		if (gmb.lev == 1)
			obj.putInt("owner", owner);
		else
			obj.putInt("owner", 0);
		obj.putInt("type", gb.type);
		obj.putInt("parentId", gmb.parentId);
		obj.putInt("pay_type", gb.pay_type);
		obj.putInt("member_num", gb.gms);
		obj.putInt("option", gb.option);
		obj.putInt("show_num", gb.show_num);

		String grooms_key = GroupCache.genRoomsKey(groupId);

		// Rooms are counted by score between 100000 and 2000000, both inclusive. getPreview and
		// delGroup use 1000000 as the upper bound, so a room scored above 1000000 counts here but
		// not there.
		Set<String> rooms = jedis11.zrangeByScore(grooms_key, 100000, 2000000);

		obj.putInt("room_num", rooms.size());
		obj.putInt("top_time", gmb.top_time);

		AccountBean acc = AccountCache.getAccount(owner);
		if (acc != null) {
			obj.putString("o_nick", acc.nick);
			obj.putString("o_portrait", acc.portrait);
		} else {
			obj.putString("o_nick", "");
			obj.putString("o_portrait", "");
		}
		// A uid present as a field in the db1 alllook hash is reported as lev 1 whatever its
		// stored level. Only the presence of the field matters, not its value, and the stored lev
		// still governs every permission check elsewhere.
		String fp = Redis.use("group1_db1").hget("alllook", uid + "");
		if (fp != null)
			obj.putInt("lev", 1);
		else
			obj.putInt("lev", gmb.lev);
		return obj;
	}

	public static final ITArray getGroups(int uid) throws Exception {
		// Both connections are taken up front and closed in the finally block, including when
		// getGroupData throws.
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			ITArray list = TArray.newInstance();

			String key = GroupCache.genGroupsKey(uid);
			log.info("key:" + key);
			log.info("uid:" + uid);
			// zrevrange 0..-1 returns the whole list by descending score. Groups pinned by
			// topGroup are scored with the time in seconds, so they come first, newest pin first,
			// followed by unpinned groups scored 0.
			Set<String> groups = jedis11.zrevrange(key, 0, -1);

			for (String tem : groups) {
				// parseInt throws on a non-numeric entry, and that aborts the whole listing.
				ITObject obj = getGroupData(uid, Integer.parseInt(tem), jedis11, jedis10);

				if (obj == null) {
					// zrem changes Redis only. The Java set returned by zrevrange is a separate
					// collection, so removing the entry does not disturb this loop.
					jedis11.zrem(key, new String[] {
							tem
					});
					continue;
				}

				list.addTObject(obj);
			}

			return list;
		} finally {
			jedis11.close();
			jedis10.close();
		}
	}

	/**
	 * Returns a preview of the first group in uid's list that still exists, with is_group true.
	 * Groups missing from the cache are skipped without being removed from the list, unlike in
	 * getGroups. When none exists, only is_group false is returned.
	 */
	public static final ITObject getPreview(int uid) throws Exception {
		String key = GroupCache.genGroupsKey(uid);
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		try {
			Set<String> groups = jedis11.zrevrange(key, 0, -1);
			ITObject obj = TObject.newInstance();
			for (String tem : groups) {
				int groupId = Integer.parseInt(tem);
				GroupBean gb = GroupCache.getGroup(groupId);
				if (gb == null)
					continue;
				obj.putInt("id", gb.id);
				obj.putString("name", gb.name);
				obj.putInt("type", gb.type);
				obj.putInt("member_num", gb.gms);

				String grooms_key = GroupCache.genRoomsKey(groupId);
				// The room count here uses an upper bound of 1000000.
				Set<String> rooms = jedis11.zrangeByScore(grooms_key, 100000, 1000000);

				obj.putInt("room_num", rooms.size());
				obj.putBoolean("is_group", true);
				// Returns inside the loop, so at most one group is described.
				return obj;
			}
			obj.putBoolean("is_group", false);
			return obj;
		} finally {
			jedis11.close();
		}
	}

	/**
	 * Initial fields for a new group's db11 hash, all stored as strings. opt 1 marks the group as
	 * live and delGroup later sets 2. gms starts at 1 because the owner is the first member, and
	 * create_time is in seconds.
	 */
	private static final Map<String, String> groupToRedis(String groupId, String name, int owner, int type,
			int pay_type) {
		Map<String, String> redis_map = new HashMap<>();
		redis_map.put("id", groupId);
		redis_map.put("name", name);
		redis_map.put("owner", owner + "");
		redis_map.put("type", type + "");
		redis_map.put("pay_type", pay_type + "");
		redis_map.put("opt", "1");
		redis_map.put("ban", "0");
		redis_map.put("dissolve_opt", "1");
		redis_map.put("kick_opt", "1");
		redis_map.put("ban_apply", "0");
		redis_map.put("create_time", System.currentTimeMillis() / 1000 + "");
		redis_map.put("gms", "1");
		redis_map.put("option", "0");

		return redis_map;
	}

	/**
	 * Initial fields for a member hash in db10. opt 1 means active; delMember later writes 2, and
	 * most methods here treat any other value as not a member. hp, ban, top_time and permission
	 * start at 0, and time is the join time in seconds.
	 */
	private static final Map<String, String> memberToRedis(String groupId, int uid, int lev, int partnerLev,
			int parentId, long time) {
		Map<String, String> redis_map = new HashMap<>();
		redis_map.put("groupId", groupId);
		redis_map.put("uid", uid + "");
		redis_map.put("lev", lev + "");
		redis_map.put("opt", "1"); // 0-err 1-ok
		redis_map.put("hp", "0");
		redis_map.put("ban", "0");
		redis_map.put("join_time", time + "");
		redis_map.put("top_time", "0");

		redis_map.put("partnerLev", partnerLev + "");
		redis_map.put("parentId", parentId + "");// 上级id
		redis_map.put("hp_opt", "1");
		redis_map.put("permission", "0");

		return redis_map;
	}

	/**
	 * Flattens a play's settings into string fields for its db11 hash. config and hpData arrive
	 * already serialised as JSON. ban always starts at "0", so saving a play with addPlay or
	 * updatePlay clears a ban set earlier by banPlay.
	 */
	private static final Map<String, String> payToRedis(int groupId, int pid, int gameId, String name, int deskId,
			String config, String hpData, int hpOnOff, int hp_times, int reward, int rewardType, int rewardValueType,
			int xipai_reward, int xipai_rewardType, int xipai_rewardValueType, int robot_room) {
		Map<String, String> redis_map = new HashMap<>();
		redis_map.put("groupId", groupId + "");
		redis_map.put("id", pid + "");
		redis_map.put("name", name);
		redis_map.put("deskId", deskId + "");
		redis_map.put("gameId", gameId + "");
		redis_map.put("config", config);
		redis_map.put("hpData", hpData);
		redis_map.put("hpOnOff", hpOnOff + "");

		redis_map.put("reward", reward + "");
		redis_map.put("rewardType", rewardType + "");
		redis_map.put("rewardValueType", rewardValueType + "");
		redis_map.put("xipai_reward", xipai_reward + "");
		redis_map.put("xipai_rewardType", xipai_rewardType + "");
		redis_map.put("xipai_rewardValueType", xipai_rewardValueType + "");
		redis_map.put("hp_times", hp_times + "");

		redis_map.put("ban", "0");
		redis_map.put("robot_room", robot_room + "");

		return redis_map;
	}

	/**
	 * Creates a group for owner and returns its id and name, or returns null when a
	 * non-WebException failure is logged. The id is num when positive and listed in db1 lh_ids,
	 * otherwise the tail of free_group. An owner who already owns a group in SQL gets 1027. The
	 * SQL create, group hash, owner member hash, play id pool and owner's group list are written
	 * under a lock on the group key.
	 */
	public static final ITObject createGroup(String name, int owner, int type, int pay_type, int num) throws Exception {
		log.info("createGroup name:" + name + " owner:" + owner + " type:" + type + " pay_type:" + pay_type + " num:"
				+ num);
		String groupId = null;
		Jedis jedis1 = Redis.use("group1_db1").getJedis();
		try {
			// A positive num selects a custom id, which must already be in lh_ids or the call
			// fails with 1018.
			if (num > 0) {
				groupId = num + "";
				if (!jedis1.sismember("lh_ids", groupId)) {
					throw new WebException(1018);
				}
			} else {
				// Without num, the next id comes from the tail of free_group. A popped id that is
				// also in lh_ids is refused with error 1.
				groupId = jedis1.rpop("free_group");
				if (jedis1.sismember("lh_ids", groupId)) {
					throw new WebException(1);
				}
			}

			// Any row with this owner means the owner already has a group, so one owner can create
			// only one group.
			String sql = String.format("SELECT id FROM groups WHERE owner=%s", owner);
			ITArray arr = DataBase.use().executeQueryByTArray(sql);
			if (arr.size() > 0) {
				// The popped id goes back to free_group before the refusal. lpush puts it at the
				// head while ids are taken from the tail, so it is handed out again only after the
				// ids already waiting.
				if (num <= 0)
					jedis1.lpush("free_group", new String[] {
							groupId
					});
				throw new WebException(1027);
			}
		} finally {
			jedis1.close();
		}

		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		int gid = Integer.parseInt(groupId);
		String key = GroupCache.genKey(gid);
		RedisLock lock = null;
		// once the create is sent to the database the id is taken
		boolean created = false;
		try {
			lock = new RedisLock(key, jedis11);
			// Creates on the same id are serialised by this lock, which the finally block releases
			// even on failure.
			lock.lock();
			// escape the name for the SQL string literal
			String sql_name = name == null ? null : name.replace("\\", "\\\\").replace("'", "''");
			String sql = String.format("{call sp_create_group(%s,'%s',%s,%s,%s)}", groupId, sql_name, owner, type,
					pay_type);
			// created turns true only after evtdb returns. A failure inside evtdb therefore still
			// hands a free-list id back to free_group in the catch below.
			Utility.evtdb(gid, 2, sql);
			created = true;

			Map<String, String> redis_map = groupToRedis(groupId, name, owner, type, pay_type);
			jedis11.hmset(key, redis_map);
			// Each hash write is followed by BaseCache.updateCacheVer on the same key. This class
			// uses that pattern after every group or member hash change.
			BaseCache.updateCacheVer(jedis11, key);

			long time = System.currentTimeMillis() / 1000;

			// The owner is written as lev 1 with partnerLev 0 and parent 0. The same join time
			// seeds the play id scores below.
			redis_map = memberToRedis(groupId, owner, 1, 0, 0, time);
			Jedis jedis10 = Redis.use("group1_db10").getJedis();
			try {
				String gm_key = GroupMemberCache.genKey(gid, owner);
				jedis10.hmset(gm_key, redis_map);
				BaseCache.updateCacheVer(jedis10, gm_key);
			} finally {
				jedis10.close();
			}

			ITObject info = TObject.newInstance();
			info.putInt("id", gid);
			info.putString("name", name);

			// fill the group's play id pool with ids 10..209
			String gpids_key = GroupCache.genPidsKey(gid);
			Pipeline pipeline = jedis11.pipelined();
			// The pool key is deleted first, so a reused group id starts with a fresh set of 200
			// ids.
			pipeline.del(gpids_key);
			for (int i = 10; i < 210; i++) {
				// Each id gets its own increasing score from the current second: id 10 gets time,
				// id 11 gets time+1, and so on. addPlay treats scores of 20 and above as free and
				// takes the lowest, so ids are handed out in this order.
				pipeline.zadd(gpids_key, time, i + "");
				time++;
			}
			pipeline.sync();

			String gs_key = GroupCache.genGroupsKey(owner);
			// Score 0 places the new group among the unpinned entries of the owner's list.
			jedis11.zadd(gs_key, 0, groupId);

			return info;
		} catch (Exception ex) {
			// a custom id (num) never came from the free list
			if (num <= 0 && !created)
				Redis.use("group1_db1").lpush("free_group", new String[] {
						groupId
				});
			// A WebException reaches the caller unchanged. Any other failure is logged and the
			// method returns null.
			if (ex instanceof WebException) {
				throw ex;
			}
			log.error(ex);
			return null;
		} finally {
			if (lock != null)
				lock.unlock();
		}
	}

	/**
	 * Dissolves a group. It refuses with 1018 when the hash's opt is not 1 and with 1020 when live
	 * rooms remain. Otherwise it marks the group closed, publishes the deletion, gives the group's
	 * keys in db11 and db10 a 30-second expiry, removes it from uid's list and queues the SQL
	 * deletion. uid only selects whose group list is edited.
	 */
	public static final void delGroup(int groupId, int uid) throws Exception {

		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		String key = GroupCache.genKey(groupId);
		RedisLock lock = new RedisLock(key, jedis11);
		try {
			lock.lock();

			String opt = jedis11.hget(key, "opt");
			// A missing or empty opt counts as a closed or unknown group.
			if (StringUtil.isEmpty(opt) || Integer.parseInt(opt) != 1) {
				throw new WebException(1018);
			}

			String grooms_key = GroupCache.genRoomsKey(groupId);
			// Rooms scored exactly 0 are pruned first so they are not counted as live rooms in the
			// check that follows.
			jedis11.zremrangeByScore(grooms_key, 0, 0);
			Set<String> rooms = jedis11.zrangeByScore(grooms_key, 100000, 1000000);
			if (rooms.size() > 0) {
				throw new WebException(1020);
			}

			// opt 2 is written before the event is published, so anything reading the hash
			// afterwards sees the group as closed.
			jedis11.hset(key, "opt", "2");
			GroupPublisherService.delGroupEvt(groupId);

			// The group hash is left to expire after 30 seconds rather than being deleted
			// outright.
			jedis11.expire(key, 30);

			String gpids_key = GroupCache.genPidsKey(groupId);
			String gs_key = GroupCache.genGroupsKey(uid);
			// Only the given uid's list loses the entry here. Other members' lists keep the id
			// until getGroups finds the group or membership missing from the cache and removes it.
			jedis11.del(gpids_key);
			jedis11.zrem(gs_key, new String[] {
					groupId + ""
			});

			// KEYS matches every key with the g{groupId}: prefix, the group's hash tag. Each match
			// is given a 30-second expiry in one pipeline instead of being deleted.
			Set<String> play_list = jedis11.keys("g{" + groupId + "}:*");
			Pipeline pipeline = jedis11.pipelined();
			for (String p_key : play_list) {
				pipeline.expire(p_key, 30);
			}
			pipeline.sync();

			// The same prefix match in db10 catches the group's member data, such as the
			// g{groupId}:m…:reward_hp strings.
			Set<String> members = jedis10.keys("g{" + groupId + "}:*");
			pipeline = jedis10.pipelined();
			for (String m_key : members) {
				pipeline.expire(m_key, 30);
			}
			pipeline.sync();
			// The SQL procedure runs last, after all Redis state is marked or set to expire.
			String sql = String.format("{call sp_del_group(%s)}", groupId);
			Utility.evtdb(groupId, 2, sql);

		} finally {
			lock.unlock();
			jedis10.close();
		}
	}

	/**
	 * A member leaves by being removed with the owner as operator, so all of delMember's checks
	 * apply: zero hp, no unclaimed points, no direct children, no live room and no games in the
	 * last three days. Leaving is refused with 1041 when exit_opt is 1 or option bit 0x0002 is
	 * clear.
	 */
	public static final void exitGroup(int groupId, int uid) throws Exception {
		GroupBean gb = GroupCache.getGroup(groupId);
		if (gb == null)
			throw new WebException(1018);
		if (gb.exit_opt == 1) {
			throw new WebException(1041);
		}
		if ((gb.option & 0x0002) == 0) {
			throw new WebException(1041);
		}
		delMember(groupId, gb.owner, uid);
	}

	/**
	 * Records a join request for uid under a lock on the group's joins set. Returns 0 when the
	 * request is added, 1039 when applications are closed (ban_apply 2), 1033 at the member cap,
	 * 1001 for an active member and 1000 for a repeat request. Only a missing group throws (1018).
	 */
	public static final int applyGroup(int groupId, int uid) throws Exception {
		String joins_key = GroupCache.genJoinsKey(groupId);
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		RedisLock lock = new RedisLock(joins_key, jedis11);

		try {
			lock.lock();

			GroupBean gb = GroupCache.getGroup(groupId);
			if (gb == null)
				throw new WebException(1018);
			if (gb.ban_apply == 2)
				return 1039;

			int type = gb.type;
			int gms = gb.gms;
			if (type == 1 && gms >= TYPE_1_NUM)
				return 1033;
			if (type == 2 && gms >= TYPE_2_NUM)
				return 1033;

			String tag_key = GroupMemberCache.genKey(groupId, uid);
			// Membership is read through a separate db10 call, and opt "1" means uid is already
			// active.
			String member_opt = Redis.use("group1_db10").hget(tag_key, "opt");
			if (StringUtil.isNotEmpty(member_opt) && member_opt.equals("1"))
				return 1001;

			// A uid already in the set gets 1000 and is not added again, so the published count
			// stays the same.
			if (jedis11.sismember(joins_key, uid + "")) {
				return 1000;
			}

			jedis11.sadd(joins_key, new String[] {
					uid + ""
			});
			// The count after the add is published, so listeners can show how many requests are
			// pending.
			int joins = jedis11.scard(joins_key).intValue();
			GroupPublisherService.updateJoinsEvt(groupId, joins);
		} finally {
			lock.unlock();
		}
		return 0;
	}

	/**
	 * Resolves tagId's pending request. The request is always removed from the joins set first. If
	 * it existed and allow is true, tagId joins as a lev 3 member with no parent. Returns 0 when
	 * handled, rejections included, 1001 when tagId is already active and 1033 at the cap.
	 */
	public static final int verifyJoinGroup(int groupId, int uid, int tagId, boolean allow) throws Exception {
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		String member_key = GroupMemberCache.genKey(groupId, tagId);
		// Two locks are used, the joins set and tagId's member key. They are taken in that order
		// and released in the same order.
		RedisLock lock1 = new RedisLock(member_key, jedis10);

		String joins_key = GroupCache.genJoinsKey(groupId);
		RedisLock lock = new RedisLock(joins_key, jedis11);

		try {
			lock.lock();
			lock1.lock();

			// srem returns the number of removed entries, so len is 1 only when tagId had actually
			// applied. An approval without a pending request adds nobody but still returns 0.
			long len = jedis11.srem(joins_key, new String[] {
					tagId + ""
			});

			String member_opt = jedis10.hget(member_key, "opt");

			// The request is already removed at this point, so a stray request from an active
			// member is cleared even though the call ends with 1001.
			if (StringUtil.isNotEmpty(member_opt) && member_opt.equals("1"))
				return 1001;

			String g_key = GroupCache.genKey(groupId);
			List<String> list = jedis11.hmget(g_key, new String[] {
					"type", "gms"
			});

			// Type and member count come from the live group hash under the lock, not from the
			// cached bean. parseInt throws if either field is missing.
			int type = Integer.parseInt(list.get(0));
			int gms = Integer.parseInt(list.get(1));
			if (type == 1 && gms >= TYPE_1_NUM)
				return 1033;
			if (type == 2 && gms >= TYPE_2_NUM)
				return 1033;

			// Both conditions must hold. A rejection, with allow false, only removes the request.
			if (len > 0 && allow) {
				long time = System.currentTimeMillis() / 1000;
				String sql = String.format(
						"INSERT INTO group_member(uid,groupId,join_time,parentId) VALUES(%s,%s,%s,%s)", tagId, groupId,
						time, 0);

				Utility.evtdb(groupId, 1, sql);

				Map<String, String> redis_map = memberToRedis(groupId + "", tagId, 3, 0, 0, time);

				jedis10.hmset(member_key, redis_map);
				BaseCache.updateCacheVer(jedis10, member_key);

				// gms is raised atomically with hincrBy. It is the counter the cap checks read.
				jedis11.hincrBy(g_key, "gms", 1);
				BaseCache.updateCacheVer(jedis11, g_key);

				String key = GroupCache.genGroupsKey(tagId);
				jedis11.zadd(key, 0, groupId + "");
			}

			// The count is published on every path that reaches here, approval or rejection.
			int joins = jedis11.scard(joins_key).intValue();
			GroupPublisherService.updateJoinsEvt(groupId, joins);

		} finally {
			lock.unlock();
			lock1.unlock();
		}

		return 0;
	}

	/**
	 * Picks a group server by walking the db11 mgr_group sorted set from the lowest score up.
	 * Returns the first entry whose own key still exists, or null when none does. enterGroup then
	 * reads that key's host field.
	 */
	private static String getSvr(Jedis jedis11) {
		Set<String> svr_list = jedis11.zrange("mgr_group", 0, -1);
		if (svr_list.size() > 0) {
			for (String str : svr_list) {
				if (jedis11.exists(str)) {
					return str;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the group server host plus the group's notice and hide_action for a client entering
	 * the group. Throws 6 when no server key exists. uid's membership is not checked here; uid
	 * appears only in the failure log.
	 */
	public static final ITObject enterGroup(int groupId, int uid) throws Exception {
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			String svr = getSvr(jedis11);

			if (StringUtil.isEmpty(svr)) {
				log.error("enterGroup fail groupId:" + groupId + " svr:" + svr + " uid:" + uid);
				throw new WebException(6);
			}

			String group_key = GroupCache.genKey(groupId);
			// host is null when the server hash lacks the field, and it is passed on unchanged.
			String host = jedis11.hget(svr, "host");

			ITObject data = TObject.newInstance();
			data.putString("host", host);
			String notice = Redis.use("group1_db11").hget(group_key, "notice");
			// A missing notice is sent as an empty string and a missing hide_action as 0.
			data.putString("notice", StringUtil.isEmpty(notice) ? "" : notice);
			String hide_action = Redis.use("group1_db11").hget(group_key, "hide_action");
			data.putInt("hide_action",
					StringUtil.isEmpty(hide_action) ? 0 : Integer.parseInt(hide_action));

			return data;
		} finally {
			jedis11.close();
			jedis10.close();
		}
	}

	/**
	 * Returns uid's id, nick and portrait, or null when the account is not in AccountCache.
	 */
	public static final ITObject getPlayerInfo(int uid) throws Exception {
		AccountBean acc = AccountCache.getAccount(uid);
		if (acc == null)
			return null;

		ITObject obj = TObject.newInstance();
		obj.putInt("uid", uid);
		obj.putString("nick", acc.nick);
		obj.putString("portrait", acc.portrait);
		return obj;
	}

	/**
	 * Manages group membership: adding members, setting and clearing parent relations,
	 * and updating member scores, diaokong ids, queues and visibility.
	 */
	// 申请加入
	/**
	 * uid 管理员的uid，tagId审核加入的玩家uid
	 */
	public static final int addMember(int groupId,int uid, int tagId) throws Exception {
		// Adds tagId as a lev 3 member for manager uid; a lev 3 caller also becomes tagId's
		// parent. Returns 1033 at the cap, 1 when tagId has no db0 session record, 1031 when its
		// invitation is 0 or missing, 1002 when uid is not a member, 1024 for a non-partner lev 3
		// caller, 1001 when tagId is active or has any group_member row, and 0 on success. A lev 2
		// caller without PERMISSION_ADD_MEMBER throws 1014.
		log.info("addMember uid:" + uid + " tagId:" + tagId);
		GroupBean gb = GroupCache.getGroup(groupId);
		String g_key = gb.redis_key;
		int type = gb.type;
		// The cap check uses the cached gms before any lock is taken.
		int gms = gb.gms;
		//检测群成员数上限
		if(type ==1 &&gms>=TYPE_1_NUM){
			return 1033;
		}
		if(type ==2 &&gms>=TYPE_2_NUM){
			return 1033;
		}
		String tag_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		// tagId's member key is locked first and the manager's key second. In the finally block
		// the manager lock is released with unlock(false) and tagId's with unlock().
		RedisLock lock = new RedisLock(tag_key, jedis10);
		RedisLock lock1=null;
		try {
			lock.lock();

			//检测成员是否存在
			String session_key = AccountCache.genKey(tagId);
			// The db0 session hash is read for id and invitation; an empty id means no such
			// account.
			List<String> s_list = Redis.use("group1_db0").hmget(session_key,
					new String[]{"id", "invitation"});
			if (StringUtil.isEmpty(s_list.get(0))) {
				return 1;
			}
			int invitation = 0;
			if (StringUtil.isNotEmpty(s_list.get(1))) {
				invitation = Integer.parseInt(s_list.get(1));
			}
			// 非代理用户不能加入
			if(invitation ==0){
				return 1031;
			}
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			lock1 = new RedisLock(mng_key, jedis10);
			lock1.lock();
			// The manager is read from the cache only after its key is locked.
			GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
			if (mng_bean == null) {
				return 1002;
			}
			
			//权限检测
			int mgn_lev = mng_bean.lev;
			int mgn_partnerLev = mng_bean.partnerLev;
			// A lev 3 caller must be a partner. Lev 1 passes every check here, and lev 2 passes
			// only with the add-member bit.
			if (mgn_lev == 3 && mgn_partnerLev == 0) {
				return 1024;// 没有权限
			}
			if(mgn_lev==2){
				if ((mng_bean.permission & PERMISSION_ADD_MEMBER) == 0) {
					throw new WebException(1014);
				}
			}
			
			String member_opt = jedis10.hget(tag_key, "opt");
			boolean exists = false;
			// exists is true only when opt is exactly "1". A hash with opt 2 passes this check and
			// is then tested against the table below.
			if (StringUtil.isNotEmpty(member_opt) && member_opt.equals("1")) {
				exists = true;
			}
			if(exists){
				return 1001;
			}
			
			Jedis jedis11 = Redis.use("group1_db11").getJedis();
			if (!exists) {
				String joins_key = GroupCache.genJoinsKey(groupId);
				log.info("addMember joins_key:" + joins_key);
				// A pending application from tagId is cleared and the new count published before
				// the insert. The request therefore disappears even when a later check ends the
				// call.
				if(jedis11.sismember(joins_key, tagId+"")){
					jedis11.srem(joins_key, new String[]{tagId+""} );
					int joins = jedis11.scard(joins_key).intValue();
					log.info("addMember joins:" + joins);
					GroupPublisherService.updateJoinsEvt(groupId, joins);
				}
			}
			try{
				int mgn_uid = 0;
				// Only a lev 3 caller becomes the parent. Lev 1 and lev 2 callers add a member
				// with parent 0.
				if (mgn_lev == 3) {
					mgn_uid = uid;
				}
				long time = System.currentTimeMillis()/1000;
				//判断用户在数据库中是否存在
				String sql = String.format("select uid from group_member where uid=%s", tagId);
				ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
				if(tmplist.size()>0)
				{
					return 1001;
				}
				//写数据库
				sql = String.format("INSERT INTO group_member(uid,groupId,join_time,parentId) VALUES(%s,%s,%s,%s)",
						tagId, groupId, time, mgn_uid);
				Utility.evtdb(groupId, 1, sql);					
				//写redis
				Map<String, String> redis_map = memberToRedis(groupId + "", tagId, 3, 0,
						mgn_uid , time );
				// The new member inherits the manager's queueid, which memberToRedis does not set.
				redis_map.put("queueid", mng_bean.queueid+"");
				jedis10.hmset(tag_key, redis_map);
				BaseCache.updateCacheVer(jedis10, tag_key);
				
				jedis11.hincrBy(g_key, "gms", 1); //(群成员数增加1)
				BaseCache.updateCacheVer(jedis11, g_key);
				String key = GroupCache.genGroupsKey(tagId);
				jedis11.zadd(key, 0, groupId+"");// 群成员加入群,默认权最小
				
				//检测在管理员设置中群封用户
				String group_ban = jedis10.hget(mng_key, "group_ban");
				if(!StringUtil.isEmpty(group_ban)&&Integer.parseInt(group_ban)==1){
					sql = String.format("update group_member set ban = %s where uid = %s AND groupId = %s", group_ban, tagId, groupId);
					Utility.evtdb(groupId, 1, sql);
					
					jedis10.hset(tag_key, "ban", group_ban);
					jedis10.hset(tag_key, "group_ban", group_ban);
					BaseCache.updateCacheVer(jedis10, tag_key);
				}
				// The account row is flagged with is_bangding 1 on every successful add.
				sql = String.format("update account set is_bangding =1 where id = %s", tagId);
				Utility.evtdb(groupId, 1, sql);
			}finally{
				jedis11.close();
			}
			
			return 0;
		} finally {
			log.info("lock1 time:"+lock1);
			if(lock1!=null){
				lock1.unlock(false);
			}
			log.info("lock time:"+lock);
			lock.unlock();
		}
	}
	

	
	// 取消设置上级
	public static final ITObject cancelParent(int groupId, int uid, int tagId) throws Exception {
		// Takes tagId out of partner status. tagId must be a lev 3 member whose parent is uid or
		// nobody; no partner check is made on uid. tagId ends with parentId uid and partnerLev 0.
		// Refusals: 1002 for a missing member, 1010 when tagId is lev 1 or 2, and 1003 when
		// another member is its parent.
		log.info("setParent uid:" + uid + " tagId:" + tagId);
		String tag_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(tag_key, jedis10);
		RedisLock lock1=null;
		try {
			lock.lock();

			GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
			if (tag_bean == null) {
				throw new WebException(1002);
			}

			String mng_key = GroupMemberCache.genKey(groupId, uid);
			lock1 = new RedisLock(mng_key, jedis10);
			lock1.lock();
			
			GroupMemberBean mng = GroupCache.getMember(groupId, uid);
			if (mng == null) {
				throw new WebException(1002);
			}
			int mgn_lev = mng.lev;
			int mgn_partner = mng.partnerLev;
			
			int member_lev = tag_bean.lev;
			// Lev 1 and 2 members are never partners, so they are refused with 1010.
			if(member_lev<3) {
				//不是普通成员
				throw new WebException(1010);
			}
			
			int member_parentId = tag_bean.parentId;
			if (member_parentId > 0) {
				//已经有上级
				if(uid != member_parentId){
					throw new WebException(1003);//上级不是这个人
				}
			}
			
			GroupCache.getGroup(groupId);
			
			int tag_partner_lev = 0;
			
			int parent = uid;
			//取消上级写数据库
			String sql = String.format("update group_member set parentId = %s,partnerLev=%s WHERE uid = %s and groupId = %s", parent,tag_partner_lev, tagId, groupId);
			Utility.evtdb(groupId, 1, sql);
			// The event is published before the Redis hash changes, with 3 and the new partner
			// level passed through as given.
			GroupPublisherService.updateMemberEvt(groupId, tagId, 3, tag_partner_lev);
			
			jedis10.hset(tag_key, "parentId", parent+"");
			jedis10.hset(tag_key, "partnerLev",tag_partner_lev +"");
			BaseCache.updateCacheVer(jedis10, tag_key);
			//清除各级上级的子列表缓存
			if (mgn_lev == 3) {
				// When uid is lev 3, the par list key of each id getMemberParents returns for uid
				// is deleted outright, not just stripped of tagId.
				List<Integer> list = Utility.getMemberParents(jedis10, groupId, uid,
						true);
				for (Integer par : list) {
					String pl_key = GroupCache.genParListKey(groupId, par);
					jedis10.del(pl_key);
				}
			}
			ITObject resData = TObject.newInstance();
			resData.putInt("parentId", parent);
			resData.putInt("partnerLev", tag_partner_lev);
			return resData;
		}finally {
			if(lock1!=null){
				lock1.unlock(false);
			}
			lock.unlock();
		}
	}
	// 设置上级
	public static final ITObject setParent(int groupId, int uid, int tagId) throws Exception {
		// Makes tagId, a plain lev 3 member with no parent or with parent uid, a partner.
		// Refusals: 1002 for a missing member, 1024 for a non-partner lev 3 caller, 1010 when the
		// target is lev 1 or 2, 1023 when it is already a partner, and 1003 when another member is
		// its parent. Returns the parent and partner level written.
		log.info("setParent uid:" + uid + " tagId:" + tagId);
		String tag_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(tag_key, jedis10);
		RedisLock lock1=null;
		try {
			lock.lock();
			GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
			if (tag_bean == null) {
				throw new WebException(1002);
			}

			String mng_key = GroupMemberCache.genKey(groupId, uid);
			lock1 = new RedisLock(mng_key, jedis10);
			lock1.lock();
			
			GroupMemberBean mng = GroupCache.getMember(groupId, uid);
			if (mng == null) {
				throw new WebException(1002);
			}
			int mgn_lev = mng.lev;
			int mgn_partner = mng.partnerLev;
			if (mgn_lev == 3 && mgn_partner == 0) {
				throw new WebException(1024);// 没有权限
			}
			
			
			int member_lev = tag_bean.lev;
			if(member_lev<3) {
				//不是普通成员
				throw new WebException(1010);
			}
			
			int member_partner = tag_bean.partnerLev;
			if(member_partner>0) {
				//已经是合伙人
				throw new WebException(1023);
			}
			
			int member_parentId = tag_bean.parentId;
			if (member_parentId > 0) {
				//已经有上级
				if(uid != member_parentId){
					throw new WebException(1003);//上级不是这个人
				}
			}
			
			GroupBean gb = GroupCache.getGroup(groupId);
			
			int tag_partner_lev = 1;
			
			int parent = uid;
			// Lev 1 and 2 callers make tagId a first-level partner (partnerLev 1) under the owner.
			// A lev 3 partner becomes the parent, and tagId takes the caller's partnerLev plus 1;
			// for example, a caller at 2 gives tagId 3.
			if(mgn_lev<3){
				parent = gb.owner;
			}else{
				tag_partner_lev = mgn_partner+1;
			}
			//设置上级写数据库
			String sql = String.format("update group_member set parentId = %s,partnerLev=%s WHERE uid = %s and groupId = %s", parent,tag_partner_lev, tagId, groupId);
			Utility.evtdb(groupId, 1, sql);
			GroupPublisherService.updateMemberEvt(groupId, tagId, 3, tag_partner_lev);
			
			jedis10.hset(tag_key, "parentId", parent+"");
			jedis10.hset(tag_key, "partnerLev",tag_partner_lev +"");
			BaseCache.updateCacheVer(jedis10, tag_key);
			//合伙人设置的下级要加入各级上级的子列表中
			if (mgn_lev == 3) {
				List<Integer> list = Utility.getMemberParents(jedis10, groupId, uid,
						true);
				for (Integer par : list) {
					String pl_key = GroupCache.genParListKey(groupId, par);
					// sadd keeps a single copy when tagId is already in an ancestor's list.
					jedis10.sadd(pl_key, tagId+"");
				}
			}
			ITObject resData = TObject.newInstance();
			resData.putInt("parentId", parent);
			resData.putInt("partnerLev", tag_partner_lev);
			return resData;
		}finally {
			if(lock1!=null){
				lock1.unlock(false);
			}
			lock.unlock();
		}
	}

	// 设置成员积分
	public static final void updateMemberScore(int groupId, int uid, int tagId, int score)
			throws Exception {
		// Writes tagId's score field straight into the member hash, with no lock, range check or
		// SQL write. A lev 3 or higher caller must appear in tagId's parent list, built with flag
		// false. Lev 1 and 2 callers may score anyone.
		log.info("updateMemberScore uid:" + uid + " tagId:" + tagId + " score:" + score);
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
		if (tag_bean == null) {
			throw new WebException(1002);
		}
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		if (mng_bean == null) {
			throw new WebException(1002);
		}
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {

			// 管理员重新设置的时候要检测权限
			if (mng_bean.lev >= 3) {
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId,
						tagId, false);
				// A null parent list counts as no relation and is refused.
				if (par_list == null || !par_list.contains(uid)) {
					throw new WebException(1014);
				}
			}
			jedis10.hset(tag_bean.redis_key, "score", score + "");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tagId));
		} finally {
			jedis10.close();
		}
	}

	/**
	 * Replaces tagId's value in the db1 gods_value hash with diaokongid. The value is only
	 * replaced, never created, so a missing entry throws 1014. Lev 3 or higher callers must be in
	 * the list from the two-argument Utility.getMemberParents. Nothing is locked and no SQL is
	 * written.
	 */
	public static final void updateMemberDiaokong(int groupId, int uid, int tagId, int diaokongid)throws Exception {
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
		if (tag_bean == null) {
			throw new WebException(1002);
		}
		
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		
		if (mng_bean == null) {
			throw new WebException(1002);
		}
		// 管理员重新设置的时候要检测权限
		if (mng_bean.lev >= 3) {
			List<Integer> par_list = Utility.getMemberParents(groupId, tagId);
			if (par_list == null || !par_list.contains(uid)) {
				throw new WebException(1014);
			}
		}
		
		Jedis jedis1b = Redis.use("group1_db1").getJedis();
		try {
			// 只能修改已有的值
			String diaokong = jedis1b.hget("gods_value", Integer.toString(tagId));
			if(!StringUtil.isNotEmpty(diaokong)){
				throw new WebException(1014);
			}
			// The hash field is tagId alone, so one value covers every group tagId belongs to.
			jedis1b.hset("gods_value", Integer.toString(tagId), Integer.toString(diaokongid));
		} finally {
			jedis1b.close();
		}
	}

	public static final void  updateMemberQueue(int groupId, int uid, int tagId,
			int queueid) throws Exception {
		// Sets queueid on tagId and, when tagId is a partner, on every member below it. A lev 2
		// manager needs bit 0x8. A lev 3 or higher manager acting on someone else must be in
		// tagId's parent list. A manager whose own group_ban is 1 is refused with 1025.
		log.info("updateMemberQueue uid:" + uid + " tagId:" + tagId + " queue:" + queueid);
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
		if (tag_bean == null) {
			throw new WebException(1002);
		}
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		if (mng_bean == null) {
			throw new WebException(1002);
		}
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		RedisLock lock = new RedisLock(gm_key, jedis10);
		try {
			// 已加入的才能修改
			String opt1 = jedis10.hget(gm_key, "opt");
			if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
				throw new WebException(1002);
			}
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			RedisLock lock1 = new RedisLock(mng_key, jedis10);
			//检测权限
			try {
				lock1.lock();
				int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
				// A lev 2 manager needs bit 0x8, the same bit as PERMISSION_BAN. A missing
				// permission field counts as no permission.
				if(mgn_lev==2) {
					//管理员没有权限抛错
					String permission = jedis10.hget(mng_key, "permission");
					if(StringUtil.isEmpty(permission)||(Integer.parseInt(permission) & 0x8) ==0){
						throw new WebException(1014);
					}
				}else if (mgn_lev >= 3 && uid != tagId) {
					// 上级修改的时候要检测权限
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId,
							tagId, true);
					if (par_list == null || !par_list.contains(uid)) {
						throw new WebException(1014);
					}
				}
				//检测在管理员设置中群封用户
				String group_ban = jedis10.hget(mng_key, "group_ban");
				// The ban is read from the manager's own hash, so 1025 applies to any banned
				// manager, lev 1 included.
				if(!StringUtil.isEmpty(group_ban)&&Integer.parseInt(group_ban)==1){
					throw new WebException(1025);
				}
			}finally {
				lock1.unlock(false);
			}
			// The target's lock is taken only now: uid may be tagId, whose key lock1 held.
			lock.lock();
			// 修改成员队列
			jedis10.hset(tag_bean.redis_key, "queueid", queueid + "");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tagId));
			//检测是否有区级
			boolean isPartner = false;
			// The bean is read again after the write, so its partnerLev reflects the current
			// cache.
			GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
			if(gmb.partnerLev>0)
				isPartner = true;
			if(isPartner) {
				//合伙人：逐层更新其所有下级的queueid
				HashSet<Integer> hashSet = new HashSet<Integer>();
				hashSet.add(tagId);
				ArrayList<Integer> arrayList = new ArrayList<Integer>();
				arrayList.add(tagId);
				gm_key = GroupMemberCache.genKey(groupId, tagId);
				BaseCache.updateCacheVer(jedis10, gm_key);
				while (!arrayList.isEmpty()) {
				
					ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);
						// getChildParentSql produces the text placed inside parentId in (...). The
						// query also returns tmpTagId itself, which hashSet filters out.
						String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);
						String sql = String.format(
								"select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)",
								groupId, child_list2, tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
						if (tmplist.size() > 0) {
							for (int j = 0; j < tmplist.size(); j++) {
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								if (!hashSet.contains(childId)) {
									gm_key = GroupMemberCache.genKey(groupId, childId);
									// Each newly reached uid gets the same queueid and a cache
									// version bump. It is then queued so its own children are read
									// in the next round.
									jedis10.hset(gm_key, "queueid", queueid+"");
									BaseCache.updateCacheVer(jedis10, gm_key);
									hashSet.add(childId);
									arrayList.add(childId);
								}
							}
						}
					}
				}
			}else {
				jedis10.hset(gm_key, "queueid",queueid+"");
				BaseCache.updateCacheVer(jedis10, gm_key);
			}
			
		} finally {
			lock.unlock();
		}
		
	}
	public static final void updateMemberSee(int groupId, int uid, int tagId,
			int seeid) throws Exception {
		// Stores seeid on tagId only, with the same parent rule as updateMemberScore, no lock and
		// no SQL write.
		log.info("updateMemberSee uid:" + uid + " tagId:" + tagId + " seeid:" + seeid);
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
		if (tag_bean == null) {
			throw new WebException(1002);
		}
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		if (mng_bean == null) {
			throw new WebException(1002);
		}
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			// 管理员重新设置的时候要检测权限
			if (mng_bean.lev >= 3) {
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId,
						tagId, false);
				if (par_list == null || !par_list.contains(uid)) {
					throw new WebException(1014);
				}
			}
			// No range check is made; seeid exists only in the member hash.
			jedis10.hset(tag_bean.redis_key, "seeid", seeid+"");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tagId));
		} finally {
			jedis10.close();
		}
	}
	
	
	
	/**
	 * 修改hp
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param hp
	 * @throws Exception 
	 */
	public final static ITObject updateMemberHp(int groupId,int uid,int tagId, int hp, boolean self,int otherId)throws Exception{
		// Moves hp points between manager uid and member tagId. A positive hp credits tagId and
		// debits uid; a negative hp does the reverse. The mgr Lua script applies both Redis
		// balances, then SQL rows, hp log rows, a mail entry and daily counters follow. otherId
		// matters only when a manager of lev 1 or below adjusts itself.
		String tag_key = GroupMemberCache.genKey(groupId, tagId);	

		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(tag_key, jedis10);
		try {
			// Only the target's member key is locked. Concurrent changes to the same target are
			// serialized, but the manager's key is not locked.
			lock.lock();
			GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
			if(tag_bean == null)throw new WebException(1002);
			GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
			if(mng_bean == null)throw new WebException(1002);
			//消耗	
			if(hp<0){
				// Only debits require that neither the manager nor the target is in a room.
				// Credits skip this check.
				if(GroupRoomService.checkRoom(groupId, uid))throw new WebException(1034);
				if(GroupRoomService.checkRoom(groupId, tagId))throw new WebException(1034);
			}
			
			//hp不能超出int32最大范围，最大2147483647
			if(hp >0){
				int pre_hp = Integer.parseInt(jedis10.hget(tag_key, "hp"));
				// The sum is widened to long so it can't wrap before the check. For example,
				// pre_hp 2147483000 plus hp 1000 gives 2147484000, which is over
				// Integer.MAX_VALUE, so the request is rejected. The target's hash must hold "hp",
				// or parseInt throws.
				if(pre_hp + (long) hp > Integer.MAX_VALUE){
					//商家分数超出最大限制
					throw new WebException(1);
				}
			}
			
			int mgn_partner = mng_bean.partnerLev;
			int mgn_lev = mng_bean.lev;
			// A level 1 target can only change itself. A level 2 target can be changed by itself
			// or a level 1 manager.
			if(tag_bean.lev == 1){
				if(uid!=tagId)throw new WebException(1014);
			}else if(tag_bean.lev == 2){
				if(mgn_lev!=1 && uid!=tagId)throw new WebException(1014);
			}
			
			// A lev 3 manager must be a partner to move points. Lev 1 managers pass this check and
			// the permission check below.
			if(mgn_lev == 3 && mgn_partner == 0)throw new WebException(1024);
			//管理员没有加减权限
			if(mgn_lev == 2 && (mng_bean.permission & PERMISSION_HP_OPT) == 0)throw new WebException(1014);
			
			// Managers below level 1 cannot change their own balance unless self is set.
			if(!self && mgn_lev != 1 && uid == tagId){
				throw new WebException(1);
			}
			if(mgn_lev == 3){	
				if(!self){
					// A level 3 manager must appear in the target's parent list. self only
					// switches the last argument passed to getMemberParents.
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, false);
					if(par_list == null || !par_list.contains(uid)) throw new WebException(1014);
				}else{
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId,true);
					if(par_list == null || !par_list.contains(uid)) throw new WebException(1014);
				}			
			}
			
			//高分转低分
			String lua = MainServer.lua_map.get("mgr");
			// The "mgr" script changes both Redis balances. The key order (manager, target) and
			// the argument order (hp, manager level) must match the script. The SQL below runs
			// only after the script succeeds.
			Object obj = jedis10.evalsha(lua, Arrays.asList(mng_bean.redis_key,tag_key),Arrays.asList(hp+"",mgn_lev+""));
			if(obj == null){
				throw new WebException(1);
			}
			
			if (obj instanceof Long) {
				Long code = (Long)obj;
				//商家分数不足
				if(code == 3){	
					throw new WebException(1013);
				}
				
				//我的分数不能为负
				if(code == 4){	
					throw new WebException(1012);
				}
				// Any Long code other than 3 or 4 returns null with no SQL, mail or statistics
				// written.
				return null;
			}
			// Index 0 is the manager's new hp and index 1 is the target's. The target's value is
			// logged as cur_hp.
			ArrayList<Long> arr = (ArrayList<Long>)obj;
			
			ITObject resData = TObject.newInstance();
			
			// Both results are narrowed to int, matching the int range enforced before a credit.
			int mhp = arr.get(0).intValue();			
			int thp = arr.get(1).intValue();
			resData.putInt("mhp", mhp);
			resData.putInt("hp", thp);		
			
			String sql = "";	
			if(!self)
				log.info("updateMemberHp uid:" + uid + " tagId:" + tagId + " hp:"+hp/100);
			int reason = 8;
			if(mgn_lev>1){
				
				if(mgn_lev == 2){
					//高管改下级(高管库存+-)
					reason = hp<0?9:8;
				}else{
					//上级改下级(上级库存+-)
					reason = hp<0?11:10;
				}
				
				// For level 2 and 3 managers, the manager is debited and the target credited. The
				// manager's log row uses reason 9/8 for level 2 and 11/10 for level 3. The
				// target's row always uses 9/8.
				sql = String.format("UPDATE group_member SET hp=hp+%s WHERE  groupId = %s and uid=%s ",-hp,groupId,uid);
				// These writes go straight through DataBase.use().executeUpdate, in order, instead
				// of through Utility.evtdb as most writes in this class do.
				DataBase.use().executeUpdate(sql);	
				// The manager's row records -hp, with tagId as mgr_id and the manager's new hp as
				// cur_hp. For example, hp 500 from a lev 2 manager writes -500 with reason 8 for
				// the manager and +500 with reason 8 for tagId.
				sql = String.format("INSERT INTO group_hp_log(gid,uid,mgr_id,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,%s,'',%s)",
									groupId,uid,tagId,reason,-hp,mhp,0,System.currentTimeMillis()/1000);
				DataBase.use().executeUpdate(sql);	
				
				sql = String.format("UPDATE group_member SET hp=hp+%s WHERE  groupId = %s and uid=%s ",hp,groupId,tagId);
				DataBase.use().executeUpdate(sql);
				
				reason = hp<0?9:8;
				sql = String.format("INSERT INTO group_hp_log(gid,uid,mgr_id,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,%s,'',%s)",
						groupId,tagId,uid,reason,hp,thp,0,System.currentTimeMillis()/1000);
				DataBase.use().executeUpdate(sql);	
													
			}else{						
				reason = hp<0?9:8;
				// At lev 1 and below, tagId is always credited by hp here; whether the manager is
				// debited depends on the branch below.
				sql = String.format("UPDATE group_member SET hp=hp+%s WHERE groupId = %s and uid=%s",hp,groupId,tagId);
				DataBase.use().executeUpdate(sql);
				// Here uid equals tagId, so the debit and the credit hit the same row and the
				// stored hp is unchanged. Only the log row, with otherId as mgr_id, records the
				// move.
				if(uid==tagId && otherId>0){
					//自己给自己加减分
					sql = String.format("UPDATE group_member SET hp=hp+%s WHERE groupId = %s and uid=%s",-hp,groupId,uid);
					DataBase.use().executeUpdate(sql);					
					sql = String.format("INSERT INTO group_hp_log(gid,uid,mgr_id,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,%s,'',%s)",
							groupId,uid,otherId,reason,hp,thp,0,System.currentTimeMillis()/1000);
					DataBase.use().executeUpdate(sql);	
				}else{
					// When uid equals tagId and otherId is 0 or less, only the credit above
					// applies, so the member's own hp changes by hp.
					if(uid!=tagId){
						//上级给下级加减分，上级要扣掉相应的值
						sql = String.format("UPDATE group_member SET hp=hp+%s WHERE groupId = %s and uid=%s",-hp,groupId,uid);
						DataBase.use().executeUpdate(sql);	
					}
					sql = String.format("INSERT INTO group_hp_log(gid,uid,mgr_id,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,%s,'',%s)",
							groupId,tagId,uid,reason,hp,thp,0,System.currentTimeMillis()/1000);
					DataBase.use().executeUpdate(sql);	
				}
				
			}
			
			//推送
			ITObject mail_data = TObject.newInstance();
			// The mail carries the signed hp, so a debit shows tagId a negative amount.
			mail_data.putInt("mgr_id", uid);
			AccountBean acc = AccountCache.getAccount(uid);		
			mail_data.putString("nick",acc.nick);
			mail_data.putString("headurl", acc.portrait);
			mail_data.putInt("hp", hp);
			mail_data.putInt("type", 1);
			
			int time = (int) (System.currentTimeMillis()/1000);
			mail_data.putInt("time", time);
			String mail_key = GroupCache.genMailKey(groupId, tagId);
			// Mail is scored by time in seconds. In the tip set, tagId is a single member, so
			// repeated adjustments keep one entry.
			jedis10.zadd(mail_key, time,mail_data.toJson());
			
			String mail_tip_key = GroupCache.genMailTipKey(groupId);
			jedis10.zadd(mail_tip_key, 1,tagId+"");
			
			//通知经理人有新消息
			GroupPublisherService.updateMailTipEvt(groupId, tagId);
	
			//统计	
			//c_tem：upper--加，sub--减	
			String c_tem = hp>0 ? "upper":"sub";		
			Jedis jedis13 = null;
			// hp of 0 counts as "sub". Below level 3, both the group-wide and per-user counters
			// grow. Level 3 only grows the per-user hp_par counter.
			if(mgn_lev < 3){
				// db13 keys are split by direction and counted per day through CountUtil. For
				// example, group 5 and manager 9 adding points write to g5:hp_mgr:upper and
				// g5:hp_mgr:upper:u9.
				String hp_mgr_key = String.format("g%s:hp_mgr:%s",groupId,c_tem);	
				String hp_mgr_id_key = String.format("g%s:hp_mgr:%s:u%s",groupId,c_tem,uid);					    
				jedis13 = Redis.use("group1_db13").getJedis();	
				try {
					// hp is made non-negative only after the mail is built, so the mail keeps the
					// signed value.
					hp = Math.abs(hp);
					CountUtil.countLogByDay(hp_mgr_key, hp,jedis13);
					CountUtil.countLogByDay(hp_mgr_id_key, hp, jedis13);
				} finally {
					jedis13.close();
				}
			}else{
				String hp_par_id_key = String.format("g%s:hp_par:%s:u%s",groupId,c_tem,uid);				    
				jedis13 = Redis.use("group1_db13").getJedis();	
				try {
					hp = Math.abs(hp);
					CountUtil.countLogByDay(hp_par_id_key, hp, jedis13);
				} finally {
					jedis13.close();
				}
			}				
			
			return resData;
		} finally {
			lock.unlock();		
		}	
	}
	
	/**
	 * 获取领取详细
	 * @param groupId
	 * @param uid
	 * @return
	 * @throws Exception 
	 */
	public final static ITObject getTakeInfo(int groupId,int uid,int tagId)throws Exception{
		// Reports tagId's unclaimed reward as total_hp and reward totals for up to three recent
		// days. For the owner the daily figures are the negated sum of win_score plus round_reward
		// over rows whose parent_uid is the owner, the owner excluded. For anyone else they are
		// sums of reason 12 hp log rows.
		Jedis jedis10 = Redis.use("group1_db10").getJedis();	
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if(uid_bean == null) throw new WebException(1002);		
			// Level 3 and above may only view members whose parent list contains them. Lower
			// levels may view anyone.
			if(uid_bean.lev >= 3 && uid!=tagId){				
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if(par_list == null || !par_list.contains(uid)) throw new WebException(1014);
			}
		}finally {
			jedis10.close();
		}
		
		// The braces make groupId the Redis Cluster hash tag for this key.
		String rhp_key = String.format("g{%s}:m%s:reward_hp",groupId,tagId);
			
		// Read through Redis.use after jedis10 has been closed.
		String r_hp = Redis.use("group1_db10").get(rhp_key);
		int _r_hp = 0;
		// The reward string is parsed as an int here.
		if(StringUtil.isNotEmpty(r_hp))_r_hp = Integer.parseInt(r_hp);
		
		String sql = "";
		long day_rewad = 0;
		long day_rewad_1 = 0;
		long day_rewad_2 = 0;
		GroupBean gb = GroupCache.getGroup(groupId);
		if(gb.owner==tagId){
			// The window starts two days before today's start and ends at today's end, grouped per
			// day, newest first. Days with no rows are skipped, so index 1 or 2 may be an older
			// day than the name suggests. Missing days leave 0.
			sql = String.format(" SELECT -sum(win_score+round_reward) reward FROM `team_round_stat_day` WHERE  stat_day >= %s AND stat_day < %s and uid!=%s and parent_uid=%s group by stat_day order by stat_day desc", 
					DateUtils.getBeginDay()-2*24*3600, DateUtils.getEndDay(), gb.owner, gb.owner);
			// The sums arrive as doubles and are truncated by longValue, so 1234.9 becomes 1234.
			ITArray rewardArray = DataBase.use().executeQueryByTArray(sql);
			if(rewardArray.size()!=0){
				ITObject rewardData = rewardArray.getTObject(0);
				day_rewad = rewardData.getDouble("reward").longValue();
			}
			
			if(rewardArray.size()>1){
				ITObject rewardData_1 = rewardArray.getTObject(1);				
				day_rewad_1 = rewardData_1.getDouble("reward").longValue();
			}
			if(rewardArray.size()>2){
				ITObject rewardData_2 = rewardArray.getTObject(2);				
				day_rewad_2 = rewardData_2.getDouble("reward").longValue();
			}
		}else{					
			// %% escapes the percent signs for String.format, so SQL receives '%Y-%m-%d'. Only
			// reason 12 rows are summed.
			sql = String.format("SELECT SUM(h.hp) reward FROM group_hp_log h "
					+ "WHERE h.time >= %s AND h.time < %s AND h.reason = %s and gid=%s and uid=%s "
					+ "GROUP BY FROM_UNIXTIME(h.time, '%%Y-%%m-%%d') "
					+ "order by h.time desc",
					DateUtils.getBeginDay()-2*24*3600,
					DateUtils.getEndDay(),
					12,groupId,tagId);
			
			log.info("rewardsql:"+sql);
			
			ITArray rewardArray = DataBase.use().executeQueryByTArray(sql);
			if(rewardArray.size()!=0){
				ITObject rewardData = rewardArray.getTObject(0);
				day_rewad = rewardData.getDouble("reward").longValue();
			}
			
			if(rewardArray.size()>1){
				ITObject rewardData_1 = rewardArray.getTObject(1);				
				day_rewad_1 = rewardData_1.getDouble("reward").longValue();
			}
			if(rewardArray.size()>2){
				ITObject rewardData_2 = rewardArray.getTObject(2);				
				day_rewad_2 = rewardData_2.getDouble("reward").longValue();
			}
		}
		
		ITObject resData = TObject.newInstance();
		// total_hp here is the unclaimed reward, not the member's hp.
		resData.putLong("total_hp", _r_hp);
		resData.putLong("day_rewad", day_rewad);
		resData.putLong("day_rewad_1", day_rewad_1);
		resData.putLong("day_rewad_2", day_rewad_2);
		log.info("resData:"+resData);
		return resData;	
	}
	
	

	/**
	 * Returns tagId's hp as total_hp and its bank_hp from the member hash, with the same
	 * visibility rule as getTakeInfo.
	 */
	public final static ITObject getBankInfo(int groupId,int uid,int tagId)throws Exception{
		Jedis jedis10 = Redis.use("group1_db10").getJedis();	
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if(uid_bean == null) throw new WebException(1002);		
			if(uid_bean.lev >= 3 && uid!=tagId){				
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if(par_list == null || !par_list.contains(uid)) throw new WebException(1014);
			}
		}finally {
			jedis10.close();
		}
		
		// Missing hash fields read as 0.
		String mng_key = GroupMemberCache.genKey(groupId, tagId);
		String r_hp = Redis.use("group1_db10").hget(mng_key, "hp");
		long _r_hp = 0;
		if(StringUtil.isNotEmpty(r_hp))_r_hp = Long.parseLong(r_hp);
		String b_hp = Redis.use("group1_db10").hget(mng_key, "bank_hp");
		long _b_hp = 0;
		if(StringUtil.isNotEmpty(b_hp))_b_hp = Long.parseLong(b_hp);
		
		int day_rewad = 0;			
		Jedis jedis9 = Redis.use("group1_db9").getJedis();	
		try {
			String key = String.format("g%s:hp_reward:m%s",groupId,tagId);										
			day_rewad = CountUtil.getCountLogByDay(key, jedis9);
		} finally {
			jedis9.close();
		}
		
		ITObject resData = TObject.newInstance();
		resData.putLong("total_hp", _r_hp);	
		resData.putLong("bank_hp", _b_hp);	
		return resData;	
	}
	
	
	/**
	 * 提取
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param hp
	 * @return
	 * @throws Exception 
	 */
	public final static ITObject takeHp(int groupId,int uid,int tagId, long hp)throws Exception{
		// Moves hp points from tagId's unclaimed reward string into its member hp, under a lock on
		// tagId's member key. Lev 3 or higher callers must be ancestors of tagId. 1035 means the
		// reward is missing or too small, and 1034 means tagId is in a room. The log divides the
		// amount by 1000.
		log.info("takeHp uid:" + uid + " tagId:" + tagId + " hp:" + hp/1000);
		// Zero or negative amounts are rejected before the lock is taken.
		if(hp<=0){
			//分数为负
			throw new WebException(1);	
		}
		// mng_key is tagId's member key, not the caller's, so the lock covers the member being
		// paid.
		String mng_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();	
		RedisLock lock = new RedisLock(mng_key, jedis10);
		
		
		try {
			lock.lock();			
			
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if(uid_bean == null) throw new WebException(1002);		
			if(uid_bean.lev >= 3 && uid!=tagId){				
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if(par_list == null || !par_list.contains(uid)) throw new WebException(1014);
			}			
			
			GroupMemberBean mng_bean = GroupCache.getMember(groupId, tagId);
			if(mng_bean == null)throw new WebException(1002);			
			// The unclaimed reward is a plain string key, separate from the member hash.
			String key = String.format("g{%s}:m%s:reward_hp",groupId,tagId);			
			
			String r_hp = jedis10.get(key);
			if(StringUtil.isEmpty(r_hp))throw new WebException(1035);
			// This is a first check against the reward balance. The script checks again and
			// returns code 3 if it is short.
			if(Long.parseLong(r_hp)<hp)throw new WebException(1035);
			
			long mng_hp = Long.parseLong(jedis10.hget(mng_key, "hp"));
			//开桌检测
			if(GroupRoomService.checkRoom(groupId, tagId))throw new WebException(1034);
			
			String lua = MainServer.lua_map.get("take_hp");
			// The script receives the reward key first and the member key second, with hp as its
			// only argument. This order must match the take_hp script.
			Object obj = jedis10.evalsha(lua, Arrays.asList(key,mng_key),Arrays.asList(hp+""));
			
			
			if(obj == null){
				throw new WebException(1);
			}
			
			if (obj instanceof Long) {
				Long code = (Long)obj;
				//奖励分数不足
				if(code == 3){					
					throw new WebException(1035);
				}											
				// Any Long code other than 3 returns null with no SQL written.
				return null;
			}
			ArrayList<Long> arr = (ArrayList<Long>)obj;
			
			// Index 0 is the remaining reward and index 1 is the member's new hp.
			int _r_hp = arr.get(0).intValue();
			
			int mhp = arr.get(1).intValue();
			
			
			// The SQL mirrors the script, lowering reward_hp and raising hp by the same amount.
			// For example, taking 500 from a reward of 2000 leaves 1500 there and adds 500 to hp.
			String sql = String.format("update group_member set reward_hp = reward_hp-%s,hp=hp+%s where uid = %s AND groupId = %s",hp,hp,tagId,groupId);
			Utility.evtdb(groupId, 1,sql);		
			log.info("提取sql:"+sql);
			// Withdrawal log rows use reason 14 and carry no mgr_id.
			sql = String.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,'',%s)",
					groupId,tagId,14,hp,_r_hp,0,System.currentTimeMillis()/1000);
			Utility.evtdb(groupId, 1,sql);	
					
			
			ITObject resData = TObject.newInstance();
			resData.putInt("hp", mhp);				
			resData.putLong("r_hp", _r_hp);				
			
			return resData;
		}finally {
			lock.unlock();
		}
	}


	/**
	 * 取出整个亲友圈成员的奖励点
	 * 
	 * @param uid
	 * @param tagId
	 * @throws Exception
	 */
	public static final void groupTakeHp(int groupId, int uid, int tagId) throws Exception {
		// Drains reward points and bank points into hp for tagId and, if tagId is a partner, for
		// its whole downline, acting as uid. Only a lev 1 caller may do this. Each member goes
		// through takeHp and takeBankHp with their own checks, and a member whose transfer fails
		// is skipped without error.
		log.info("groupTakeHp uid:" + uid + " tagId:" + tagId);
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(gm_key, jedis10);
		try {
			String opt1 = jedis10.hget(gm_key, "opt");
			// Only an active member (opt 1) can be drained; delMember sets opt to 2 on removal. A
			// missing field counts as not a member.
			if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
				throw new WebException(1002);// 成员不存在
			}
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			RedisLock lock1 = new RedisLock(mng_key, jedis10);
			try {
				lock1.lock();
				// Only level 1 may take points for a whole circle. A missing lev field makes
				// parseInt throw.
				int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
				if (mgn_lev != 1) {
					throw new WebException(1014);// 权限不足
				}
			} finally {
				lock1.unlock(false);
			}

			boolean isPartner = false;
			GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
			if (gmb.partnerLev > 0) {
				isPartner = true;
			}
			if (isPartner) {
				HashSet<Integer> hashSet = new HashSet<Integer>();
				hashSet.add(tagId);
				ArrayList<Integer> arrayList = new ArrayList<Integer>();
				arrayList.add(tagId);
				// 取自vip房返利,推广奖励
				String key = String.format("g{%s}:m%s:reward_hp", groupId, tagId);
				String r_hp = jedis10.get(key);
				if (!StringUtil.isEmpty(r_hp)) {
					// A failure for one member is ignored so the remaining members are still
					// processed.
					try {
						// The whole balance is passed, so a successful takeHp empties the reward.
						long allRewardHp = Long.parseLong(r_hp);
						takeHp(groupId, uid, tagId, allRewardHp);
					} catch (Exception e) {
					}
				}
				// 取自己银行点数
				String tag_gm_key = GroupMemberCache.genKey(groupId, tagId);
				String b_hp = jedis10.hget(tag_gm_key, "bank_hp");
				if (!StringUtil.isEmpty(b_hp)) {
					try {
						long allBankHp = Long.parseLong(b_hp);
						// takeBankHp re-reads bank_hp from SQL and refuses when it is not
						// positive, so such a member is skipped here.
						takeBankHp(groupId, uid, tagId, allBankHp);
					} catch (Exception e) {
					}
				}

				// Breadth-first walk over the whole downline of tagId. Each pass drains the
				// current level into arrayListTemp and collects the next level into arrayList.
				// hashSet stops a member from being visited twice, so each member's points are
				// taken at most once per call.
				while (!arrayList.isEmpty()) {
					ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);
						String child_list2 = Utility.getChildParentSql(groupId, tmpTagId, true);
						// The query returns the member itself as well as its children (uid =
						// tmpTagId). The member is already in hashSet, so only the new children
						// are processed.
						String sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId,
								child_list2, tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
						if (tmplist.size() > 0) {
							for (int j = 0; j < tmplist.size(); j++) {
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								if (!hashSet.contains(childId)) {
									// 取自vip房返利,推广奖励
									String child_key = String.format("g{%s}:m%s:reward_hp", groupId, childId);
									String child_hp = jedis10.get(child_key);
									if (!StringUtil.isEmpty(child_hp)) {
										try {
											long allRewardHp = Long.parseLong(child_hp);
											takeHp(groupId, uid, childId, allRewardHp);
										} catch (Exception e) {
										}
									}
									// 取自己银行点数
									String child_tag_gm_key = GroupMemberCache.genKey(groupId, childId);
									String child_b_hp = jedis10.hget(child_tag_gm_key, "bank_hp");
									if (!StringUtil.isEmpty(child_b_hp)) {
										try {
											long allBankHp = Long.parseLong(child_b_hp);
											takeBankHp(groupId, uid, childId, allBankHp);
										} catch (Exception e) {
										}
									}

									hashSet.add(childId);
									arrayList.add(childId);
								}
							}
						}
					}

				}
			} else {// 不是股东
					// 取自vip房返利,推广奖励
				String key = String.format("g{%s}:m%s:reward_hp", groupId, tagId);
				String r_hp = jedis10.get(key);
				if (!StringUtil.isEmpty(r_hp)) {
					try {
						long allRewardHp = Long.parseLong(r_hp);
						takeHp(groupId, uid, tagId, allRewardHp);
					} catch (Exception e) {
					}
				}
				// 取自己银行点数
				String tag_gm_key = GroupMemberCache.genKey(groupId, tagId);
				String b_hp = jedis10.hget(tag_gm_key, "bank_hp");
				if (!StringUtil.isEmpty(b_hp)) {
					try {
						long allBankHp = Long.parseLong(b_hp);
						takeBankHp(groupId, uid, tagId, allBankHp);
					} catch (Exception e) {
					}
				}

			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 取出银行点
	 * 
	 * @param uid
	 * @param tagId
	 * @param hp
	 * @throws Exception
	 */
	public static final ITObject takeBankHp(int groupId, int uid, int tagId, final long hp) throws Exception {
		// The amount is logged divided by 100 with integer truncation, e.g. 12345 is logged as
		// 123.
		log.info("takeBankHp uid:" + uid + " tagId:" + tagId + " hp:" + hp / 100);
		// Moves hp points from tagId's bank_hp back into its hp, under tagId's member lock.
		// Refusals: 1 for a non-positive amount, 1002 for a missing member, 1014 for the parent
		// rule, 1035 when the SQL bank balance is not positive, and 1034 while tagId is in a room.
		// Returns the new hp and bank balance.
		if (hp <= 0) {
			throw new WebException(1);
		}

		String mng_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(mng_key, jedis10);
		try {
			lock.lock();

			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean == null) {
				throw new WebException(1002);// 用户不存在
			}
			// A member of level 3 or above acting on someone else must be an ancestor of tagId.
			// Lower levels may act on anyone in the group.
			if (uid_bean.lev >= 3 && uid != tagId) {
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if (par_list == null || !par_list.contains(uid)) {
					throw new WebException(1014);// 权限不足
				}
			}

			GroupMemberBean mng_bean = GroupCache.getMember(groupId, tagId);
			if (mng_bean == null) {
				throw new WebException(1002);// 用户不存在
			}

			// The bank balance is checked in SQL here, while saveBankHp pre-checks the Redis hp
			// instead.
			String banksql = String.format("SELECT bank_hp from group_member where uid=%s and groupId=%s", tagId, groupId);

			ITArray bankArray = DataBase.use().executeQueryByTArray(banksql);
			if (bankArray.size() > 0) {
				ITObject userData = bankArray.getTObject(0);
				long bankHp = userData.getLong("bank_hp");
				// The database bank balance must be positive before the script runs. The script
				// itself checks that it covers hp.
				if (bankHp <= 0) {
					throw new WebException(1035);// 余额不足
				}
			} else {
				throw new WebException(1002);// 用户不存在
			}

			long cur_hp = Long.parseLong(jedis10.hget(mng_key, "hp"));
			// Points cannot move while the member has a running room.
			boolean checkRoom = GroupRoomService.checkRoom(groupId, tagId);
			if (checkRoom) {
				throw new WebException(1034);// 房间启动不可以取分
			}
			String lua = MainServer.lua_map.get("bank_hp");
			// Shared script for both bank directions; the last argument is "0" to take and "1" to
			// save. A Long result means the script refused, with 3 meaning the balance is too low.
			// Any other refusal code returns null with no database write. A list result holds [hp,
			// bank_hp] after the move.
			Object obj = jedis10.evalsha(lua, Arrays.asList(mng_key, mng_key, "bank_hp"), Arrays.asList(hp + "", "0"));
			if (obj == null) {
				throw new WebException(1);
			} else if (obj instanceof Long) {
				Long code = (Long) obj;
				if (code == 3) {
					throw new WebException(1035);// 余额不足
				}
				return null;
			}
			ArrayList<Long> arr = (ArrayList<Long>) obj;
			long mhp = arr.get(0);
			long b_hp = arr.get(1);

			// The database update mirrors the Redis move and runs only after the script has
			// succeeded. It keeps bank_hp and hp in the same sum as in Redis.
			String sql = String.format("update group_member set bank_hp = bank_hp-%s,hp=hp+%s where uid = %s AND groupId = %s", hp, hp, tagId, groupId);
			Utility.evtdb(groupId, 1, sql);
			log.info("取出sql:" + sql);

			// Reason 16 logs a withdrawal as a negative amount, and saveBankHp logs reason 17 as a
			// positive amount. The cur_hp column gets the bank balance after the move, not the
			// member's hp.
			sql = String.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,'',%s)", groupId, tagId,
					16, -hp, b_hp, 0, System.currentTimeMillis() / 1000);
			Utility.evtdb(groupId, 1, sql);
			ITObject resData = TObject.newInstance();
			resData.putLong("hp", mhp);
			resData.putLong("b_hp", b_hp);
			return resData;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 存入银行点
	 * 
	 * @param uid
	 * @param tagId
	 * @param hp
	 * @throws Exception
	 */
	public static final ITObject saveBankHp(int groupId, int uid, int tagId, final long hp) throws Exception {
		// The reverse of takeBankHp: moves points from the member's hp into bank_hp under the
		// member's lock. Refusals: 1 for a non-positive amount, 1002 for a missing member, 1014
		// for the parent rule, 1035 when hp is missing or too low, and 1034 while the member is in
		// a room.
		log.info("saveBankHp uid:" + uid + " tagId:" + tagId + " hp:" + hp / 100);
		if (hp <= 0) {
			throw new WebException(1);
		}
		String mng_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(mng_key, jedis10);
		try {
			lock.lock();

			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean == null) {
				throw new WebException(1002);// 用户不存在
			}
			if (uid_bean.lev >= 3 && uid != tagId) {
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if (par_list == null || !par_list.contains(uid)) {
					throw new WebException(1014);// 权限不足
				}
			}

			GroupMemberBean mng_bean = GroupCache.getMember(groupId, tagId);
			if (mng_bean == null) {
				throw new WebException(1002);// 用户不存在
			}

			// The member's Redis hp is the balance being moved, and a missing field is refused as
			// insufficient.
			String cur_hp = jedis10.hget(mng_key, "hp");
			if (StringUtil.isEmpty(cur_hp)) {
				throw new WebException(1035);// 余额不足
			}
			// Pre-check against the Redis hp. The script repeats the check atomically and returns
			// 3 if it fails.
			if (Long.parseLong(cur_hp) < hp) {
				throw new WebException(1035);// 余额不足
			}

			boolean checkRoom = GroupRoomService.checkRoom(groupId, tagId);
			if (checkRoom) {
				throw new WebException(1034);// 房间启动不可以存分
			}
			String lua = MainServer.lua_map.get("bank_hp");
			Object obj = jedis10.evalsha(lua, Arrays.asList(mng_key, mng_key, "bank_hp"), Arrays.asList(hp + "", "1"));
			if (obj == null) {
				throw new WebException(1);
			} else if (obj instanceof Long) {
				Long code = (Long) obj;
				if (code == 3) {
					throw new WebException(1035);// 余额不足
				}
				return null;
			}
			ArrayList<Long> arr = (ArrayList<Long>) obj;
			long mhp = arr.get(0);
			long b_hp = arr.get(1);

			// For example, saving 300 from hp 1000 leaves hp 700 and raises bank_hp by 300, in SQL
			// as in Redis.
			String sql = String.format("update group_member set bank_hp =bank_hp+ %s,hp=hp-%s where uid = %s AND groupId = %s", hp, hp, tagId, groupId);
			Utility.evtdb(groupId, 1, sql);

			sql = String
					.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,'',%s)", groupId, tagId,
							17, hp, b_hp, 0, System.currentTimeMillis() / 1000);
			Utility.evtdb(groupId, 1, sql);

			ITObject resData = TObject.newInstance();
			resData.putLong("hp", mhp);
			resData.putLong("b_hp", b_hp);
			return resData;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 删除成员
	 * 
	 * @param uid
	 * @param tagId
	 * @throws Exception
	 */
	public static final void delMember(int groupId, int uid, int tagId) throws Exception {
		// Removes tagId when operator uid may do so and the member is fully settled: zero hp, no
		// unclaimed reward or bank points, no direct children, no room and no games in three days.
		// It then strips tagId from its ancestors' lists, marks opt 2, lowers gms, drops the group
		// from tagId's list and the reward sets, queues the SQL removal and logs the kick.
		log.info("delMember uid:" + uid + " tagId" + tagId);

		String tag_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		// dellev is overwritten with the target's level as soon as the target exists. It decides
		// whether the kick log calls the target a captain or a member.
		int dellev = 3;
		RedisLock lock = null;
		try {
			lock = new RedisLock(tag_key, jedis10);
			lock.lock();
			GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
			if (tag_bean == null) {
				throw new WebException(1002);// 用户不存在
			}
			dellev = tag_bean.lev;
			GroupMemberBean mgn = GroupCache.getMember(groupId, uid);
			if (mgn == null) {
				throw new WebException(1002);// 用户不存在
			}
			int mgn_lev = mgn.lev;
			int mgn_partner = mgn.partnerLev;

			// A level-3 member needs partner status to remove anyone. A level-2 member needs
			// permission bit 1.
			if (mgn_lev == 3 && mgn_partner == 0) {
				throw new WebException(1024);// 无用户踢人权限
			} else if (mgn_lev == 2 && (mgn.permission & PERMISSION_DEL_MEMBER) == 0) {
				throw new WebException(1014);// 无用户踢人权限
			}

			// The balance must be exactly zero, so a negative hp also blocks removal.
			long hp = Long.parseLong(jedis10.hget(tag_key, "hp"));
			if (hp != 0) {
				throw new WebException(1015);// 该用户还有点数，不能删除
			}

			int tag_lev = tag_bean.lev;
			// Levels 1 and 2 may only remove members with a strictly higher level number. A
			// level-3 partner needs group option bit 1 and must be the target's direct parent.
			if (mgn_lev < 3 && tag_lev <= mgn_lev) {
				throw new WebException(1014);// 权限不足
			} else if (mgn_lev == 3 && mgn_partner > 0) {

				GroupBean gb = GroupCache.getGroup(groupId);
				if ((gb.option & 1) == 0) {
					throw new WebException(1014);// 权限不足
				}

				int parentId = tag_bean.parentId;
				if (uid != parentId) {
					throw new WebException(1014);// 权限不足
				}
			}

			boolean checkRoom = GroupRoomService.checkRoom(groupId, tagId);
			if (checkRoom) {
				throw new WebException(1016);// 房间启动不可以删除成员
			}
			int tag_partner = tag_bean.partnerLev;
			String rhp_key = String.format("g{%s}:m%s:reward_hp", groupId, tagId);
			String r_hp = jedis10.get(rhp_key);
			// Unclaimed reward points or bank points block removal until they are taken out.
			if (StringUtil.isNotEmpty(r_hp) && Long.parseLong(r_hp) > 0) {
				throw new WebException(1036); // 存在未领取的金额
			}

			String b_hp = jedis10.hget(tag_key, "bank_hp");
			if (StringUtil.isNotEmpty(b_hp) && Long.parseLong(b_hp) > 0) {
				throw new WebException(1036); // 存在未领取的金额
			}

			// Only members with no direct children can be removed.
			String sql = String.format("select count(1) count from group_member where groupId =%s and parentId=%s ", groupId, tagId);

			// A count query without grouping always returns one row, so getTObject(0) is present.
			ITArray resultList = DataBase.use().executeQueryByTArray(sql);
			long count = resultList.getTObject(0).getLong("count");
			if (count > 0) {
				throw new WebException(1009); // 下属不为空
			}

			// 60*60*24*3 = 259200 seconds; any game in the last three days blocks removal.
			String recSql = String.format("select count(1) count from room_rec_log where gid =%s and uid=%s and time>%s", groupId, tagId,
					System.currentTimeMillis() / 1000 - (60 * 60 * 24 * 3)); // 3天有游戏

			ITArray recList = DataBase.use().executeQueryByTArray(recSql);
			long recCount = recList.getTObject(0).getLong("count");
			if (recCount > 0) {
				throw new WebException(1014); // 不能踢除3天游戏记录
			}

			// The list includes tagId itself. Its own list keys are deleted, and tagId is removed
			// from each ancestor's sets. Partner list keys are touched only when the target is a
			// partner.
			List<Integer> list = Utility.getMemberParents(jedis10, groupId, tagId, true);
			// A null list skips the structure cleanup but not the removal itself.
			if (list != null) {
				for (Integer par : list) {// 组织架构处理
					if (tag_partner > 0) {
						String pl_key = GroupCache.genParListKey(groupId, par);
						if (par == tagId) {
							jedis10.del(pl_key);
						} else {
							jedis10.srem(pl_key, new String[] { tagId + "" });
						}
					}
					String mlk = GroupCache.genMemberListKey(groupId, par);
					if (par == tagId) {
						jedis10.del(mlk);
					} else {
						jedis10.srem(mlk, new String[] { tagId + "" });
					}
				}
			}
			jedis10.hset(tag_key, "opt", "2");
			BaseCache.updateCacheVer(jedis10, tag_key);
			// The reward key is left to expire in 10 seconds instead of being deleted.
			jedis10.expire(rhp_key, 10);

			Jedis jedis11 = Redis.use("group1_db11").getJedis();
			try {
				String g_key = GroupCache.genKey(groupId);
				// gms drops by one, mirroring the increment on join.
				jedis11.hincrBy(g_key, "gms", -1);
				BaseCache.updateCacheVer(jedis11, g_key);

				String key = GroupCache.genGroupsKey(tagId);
				jedis11.zrem(key, new String[] { groupId + "" });

				String gp_key = GroupCache.genPidsKey(groupId);
				// Score range 10.0 to 11.0 is inclusive at both ends. tagId is dropped from each
				// such member's reward and xipai reward sets.
				Set<String> pids = jedis11.zrangeByScore(gp_key, 10.0, 11.0);
				for (String pid : pids) {
					String p_reward_key = GroupCache.genRewardKey(groupId, Integer.parseInt(pid));
					jedis10.zrem(p_reward_key, new String[] { tagId + "" });

					String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId, Integer.parseInt(pid));
					jedis10.zrem(p_xipai_reward_key, new String[] { tagId + "" });
				}
			} finally {
				jedis11.close();
			}

			// The database removal runs last, after all Redis structures are updated.
			sql = String.format("{call sp_del_member(%s,%s)}", groupId, tagId);
			Utility.evtdb(groupId, 2, sql);
			// The log is written under the operator's key, so each operator sees only their own
			// kicks.
			delMemberLog(groupId, uid, tagId, dellev);
		} finally {
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	/**
	 * 踢人日志
	 * 
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @throws Exception
	 */
	public static final void delMemberLog(int groupId, int uid, int tagId, int lev) throws Exception {

		// Appends a JSON kick record to the db9 list kicklog_{groupId}_{uid}. The round count
		// comes from GroupLogService.getMemberData filling obj for the removed member. Both
		// accounts must be in AccountCache.
		AccountBean acc = AccountCache.getAccount(uid);
		int opid = acc.id;
		String opnick = acc.nick;

		AccountBean delacc = AccountCache.getAccount(tagId);
		int delid = delacc.id;
		String delnick = delacc.nick;
		String delPortrait = delacc.portrait;
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		ITObject obj = new TObject();
		try {
			// getMemberData fills obj with the removed member's figures, and only total_round is
			// read from it.
			GroupLogService.getMemberData(jedis9, delid, obj, groupId, 1, 0, 0, true, true);

			int total_round = obj.getInt("total_round");
			long curTime = System.currentTimeMillis() / 1000;
			String groupName = "队员";
			// Levels 1 and 2 are recorded as captain, all others as member.
			if (lev < 3) {
				groupName = "队长";
			} else {
				groupName = "队员";
			}
			ITObject userData = TObject.newInstance();
			userData.putInt("id", delid);
			userData.putUtfString("nick", delnick);
			userData.putInt("round", total_round);
			userData.putUtfString("group", groupName);
			userData.putInt("opid", opid);
			userData.putUtfString("opnick", opnick);
			userData.putLong("deltime", curTime);
			userData.putUtfString("portrait", delPortrait);
			String str = userData.toJson();
			// Logs are keyed by group and operator. Nothing here trims the list, so it grows with
			// each kick.
			String gm_key = "kicklog_" + groupId + "_" + uid;
			// lpush puts the newest entry at the head, so getKickLog reads newest first.
			jedis9.lpush(gm_key, new String[] { str });
		} finally {
			jedis9.close();
		}
	}

	/**
	 * 踢人获取日志
	 * 
	 * @param groupId
	 * @param id
	 * @param limit
	 * @param num
	 * @throws Exception
	 */
	public static final ITArray getKickLog(int groupId, int id, int limit, int num) throws Exception {
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		ITArray kickLogList = TArray.newInstance();
		try {
			// For example, limit 20 and num 10 read indexes 20 to 29, which are the 21st to 30th
			// newest records.
			String gm_key = "kicklog_" + groupId + "_" + id;
			// limit is the start offset into the list and num the page size. An empty or missing
			// key yields an empty array.
			List<String> logs = jedis9.lrange(gm_key, limit, limit + num - 1);
			for (String _log : logs) {
				ITObject kickLog = TObject.newFromJsonData(_log);
				kickLogList.addTObject(kickLog);
			}
		} finally {
			jedis9.close();
		}

		return kickLogList;
	}

	/**
	 * 获取圈申请列表
	 * 
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
	public static final ITArray getGroupJoins(int groupId) throws Exception {
		// Lists pending applicants from the db11 joins set, with id, nick and portrait from
		// AccountCache.
		String joins_key = GroupCache.genJoinsKey(groupId);
		// Set order is unspecified, so the order of applicants varies between calls.
		Set<String> uids = Redis.use("group1_db11").smembers(joins_key);
		ITArray array = TArray.newInstance();
		for (String tem : uids) {
			AccountBean acc = AccountCache.getAccount(Integer.parseInt(tem));
			ITObject obj = TObject.newInstance();
			obj.putInt("id", acc.id);
			obj.putString("nick", acc.nick);
			obj.putString("portrait", acc.portrait);
			array.addTObject(obj);
		}
		return array;
	}

	/**
	 * 获取成员所有下线总和
	 * 
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @return
	 * @throws Exception
	 */
	public static final ITObject getPersonHpTotal(int groupId, int uid, int tagId) throws Exception {
		// Returns tagId's team member count and hp total via getHpTotal, with results cached for
		// 30 seconds. Lev 3 or higher callers must be ancestors of tagId unless they ask about
		// themselves.
		String mng_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = new RedisLock(mng_key, jedis10);
		try {
			// Locks the target's member key while permissions are checked and the total is read.
			// The value 30 is passed through as cacheTime.
			lock.lock();

			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean == null) {
				throw new WebException(1002);// 用户不存在
			}
			if (uid_bean.lev >= 3 && uid != tagId) {
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if (par_list == null || !par_list.contains(uid)) {
					throw new WebException(1014);// 权限不足
				}
			}

			return getHpTotal(groupId, tagId, 30);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 检查上级当天存取分是否不足，当前不做检查
	 * 
	 * @return 始终返回false
	 * @throws Exception
	 */
	public static final boolean checkParentsHpTotal(int groupId, int pid, int cacheTime) throws Exception {
		return false;
	}

	/**
	 * 团队上下分总和,管理员
	 * 
	 * @return
	 * @throws Exception
	 */
	public static final ITObject getHpTotal(int groupId, int uid, int cacheTime) throws Exception {
		// Looks up the member, requires partner status, then returns the cached or freshly
		// computed totals from getAllHpCache. cacheTime is the TTL in seconds for a fresh result.
		GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
		if (gmb == null) {
			throw new WebException(1002);// 用户不存在
		}
		// Only partners have a team total; other members are refused.
		if (gmb.partnerLev == 0) {
			throw new WebException(1024);// 无查看权限
		}
		return getAllHpCache(groupId, uid, cacheTime);
	}

    /**
     * Pages the member list. A lev 1 or 2 viewer sees the whole group. A lev 3 viewer sees only
     * their direct non-partner children, with their own row first on the first page. Totals are
     * computed only when the offset is 0.
     */
    public static final ITObject getMembers(int groupId, int uid, int limit, int num)
            throws Exception {

        ITObject obj1 = TObject.newInstance();
        String sql = "SELECT uid,hp,join_time,lev,parentId,partnerLev,ban ";

        // Rows are ordered by lev ascending, then newest join first.
        String order_sql = "ORDER BY lev ASC, join_time DESC";

        GroupCache.getGroup(groupId);
        GroupMemberBean mgr_gmb = GroupCache.getMember(groupId, uid);
        boolean mgr = mgr_gmb.lev < 3;

        String where = "FROM group_member WHERE groupId = " + groupId;
        String count_where = where;

        if (!mgr) {
            // For a lev 3 viewer a positive limit is one-based and becomes an offset, so 1 gives 0
            // and 21 gives 20. Manager limits are used as given.
            if (limit > 0) {
                limit -= 1;
            }
            // The count covers the viewer and every direct child, partners included, while the
            // listing only takes non-partner children. member_num can therefore exceed the rows
            // that can be paged through.
            count_where += String.format(" AND (parentId=%s or uid=%s)", uid, uid);
            where += String.format(" and partnerLev=0 AND parentId=%s", uid, uid);
        }

        String limit_sql = String.format("limit %s,%s", limit, num);
        sql = String.format("%s %s %s %s", sql, where, order_sql, limit_sql);
        // 获取群成员总数
        if (limit == 0) {
            // Totals are computed only at offset 0, and later pages leave out member_num and
            // hp_num1. hp_num1 is the plain hp sum, without bank_hp or reward_hp, and hp_num2 is
            // always 0.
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
            // The viewer's own row is sent with lev 3 whatever its cached value.
            obj.putInt("lev", 3);
            String ugm_key = GroupMemberCache.genKey(groupId, uid);
            String hp = Redis.use("group1_db10").hget(ugm_key, "hp");
            // hp comes from the Redis hash, and parseLong throws if the field is missing.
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
                // The parent's nick comes from the account cache, then from the account table, and
                // is empty when neither has the id.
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
                    // A row whose member is gone from the cache is removed from arr1. The index is
                    // stepped back so the following row is not skipped.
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
        // The echoed limit is the adjusted offset, so a lev 3 viewer who sent 21 gets 20 back.
        obj1.putInt("limit", limit);

        return obj1;
    }

    /*
    ** 获取玩家所有下级
    **
    */
    public static HashSet<Integer> getMemberAllChildren(int groupId, int tagId) throws Exception {

        // Returns tagId plus, when it is a partner, every uid reachable below it. A non-partner
        // gets a set holding only itself. Every reached member is expanded, partner or not.
        String gm_key = GroupMemberCache.genKey(groupId, tagId);
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        HashSet<Integer> hashSet = new HashSet<Integer>();
        hashSet.add(tagId);
        RedisLock lock = new RedisLock(gm_key, jedis10);

        try {
            boolean isPartner = false;
            GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
            if (gmb != null && gmb.partnerLev > 0)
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

                    // Each query returns the children of tmpTagId, matched through the
                    // getChildParentSql list, and tmpTagId itself. Only unseen ids are added, so
                    // the walk stops when a round finds nothing new.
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
            throw e;
        } finally {
            lock.unlock();
        }

        return hashSet;
    }

    // 返回自身及所有下级uid，以逗号分隔，只继续展开合伙人
    public static String getMemberAllChildren2(int groupId, int tagId) throws Exception {
        // Like getMemberAllChildren, but returns a comma-separated string that starts with tagId,
        // and only partners are expanded further. A non-partner child is listed, but its own
        // children are not queried.
        String gm_key = GroupMemberCache.genKey(groupId, tagId);
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        HashSet<Integer> hashSet = new HashSet<Integer>();
        hashSet.add(tagId);
        String list = "";

        new RedisLock(gm_key, jedis10);
        // the lock is never taken and nothing below uses the connection: give it back
        jedis10.close();

        try {

            boolean isPartner = false;
            GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
            if (gmb != null && gmb.partnerLev > 0)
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
                                    // Only partners are queued for the next round; plain members
                                    // are listed but never expanded.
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
            throw e;
        }

        // tagId comes first, then the rest in HashSet order. For example, tagId 7 with partner
        // child 9, plain child 12 and member 15 under 9 gives "7" followed by 9, 12 and 15 in
        // unspecified order.
        list += "" + tagId;
        hashSet.remove(tagId);
        for (Integer iid : hashSet) {
            list += ("," + iid);
        }

        return list;
    }


    // 按parentId逐层查询下级，返回自身及所有下级uid，以逗号分隔
    public static String getMemberAllChildren3(int groupId, int tagId) throws Exception {
        // Gives the same result as getMemberAllChildren2. Each round, however, fetches a whole
        // level with one parentId in (...) query, without getChildParentSql and without the uid =
        // self clause. getAllHpCache uses this string as its uid filter.
        HashSet<Integer> hashSet = new HashSet<Integer>();
        hashSet.add(tagId);
        String list = "";

        try {

            boolean isPartner = false;
            GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
            if (gmb != null && gmb.partnerLev > 0)
                isPartner = true;

            if (isPartner) {

                String sql = "";
                ArrayList<Integer> arrayList = new ArrayList<Integer>();
                arrayList.add(tagId);
                while (arrayList.isEmpty() == false) {

                    // Builds the parent list for one level, so [9, 11] becomes "9,11". The whole
                    // level is then fetched with one query.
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
            throw e;
        }

        list += "" + tagId;
        hashSet.remove(tagId);
        for (Integer iid : hashSet) {
            list += ("," + iid);
        }

        return list;
    }

    /**
     * Lists online games with their pay settings, plus the member's stored game ids under togames.
     */
    public static final ITObject getAllplay(int groupId, int uid) throws Exception {
        ITArray games = new TArray();
        ITArray togames = new TArray();
        Jedis jedis1 = Redis.use("group1_db1").getJedis();
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        ITObject obj1 = TObject.newInstance();
        try {

            // Only games scored from 1 to 1000 in db1 online_games are listed, highest score
            // first. Ids missing from GameCache are skipped.
            Set<String> list = jedis1.zrevrangeByScore("online_games", 1000, 1);

            for (String game : list) {
                int gameId = Integer.parseInt(game);
                GameBean gb = GameCache.getGame(gameId);
                if (gb == null)
                    continue;

                ITObject gameObj = gb.getTObject();
                // Each pay entry becomes an int field on the game object, alongside the fields
                // from getTObject.
                for (Map.Entry<String, Integer> entry : gb.pay.entrySet()) {
                    gameObj.putInt(entry.getKey(), entry.getValue());
                }
                games.addTObject(gameObj);
            }

            String gm_key = GroupMemberCache.genKey(groupId, uid);
            // The member's games field is a comma-separated list, and each piece is returned as an
            // unparsed string.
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
        // Stores the bans string in uid's games field and, when uid is a partner, copies it to
        // every member below. uid is both operator and target, so members set their own list.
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
            lock.lock();
            String opt1 = jedis10.hget(gm_key, "opt");

            // Only an active member may set a list, and the check runs under the member's own key
            // lock.
            if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
                throw new WebException(1002);
            }

            jedis10.hset(tag_bean.redis_key, "games", bans);

            BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, uid));

            boolean isPartner = false;
            GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
            if (gmb.partnerLev > 0)
                isPartner = true;

            // 合伙人：同步设置所有下级
            if (isPartner == true) {
                // For a partner, the same string is copied level by level to every member reached
                // below it, each with a version bump.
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
	/**
	 * Member listings and subtree totals for a group. Rows come from group_member and are enriched
	 * from the account and group caches and from Redis databases 1, 9 and 10.
	 */

	
	/**
	 * 获取群成员[子选项]
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param online 未使用
	 * @param type 未使用
	 * @param limit limit value
	 * @param num limt num
	 * @return
	 * @throws Exception
	 */
	public static final ITObject getMembers_child(int groupId, int uid,int tagId,int online, int type, int limit, int num) throws Exception 
	{
		// Lists tagId's direct children (parentId = tagId), ordered by lev, then partnerLev
		// descending, then hp descending, then uid. Each row is filled in from the account cache,
		// the member cache, gods_value, group_ban and today's db9 log data.
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try
		{
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean==null )
			{
				throw new WebException(1002);
			}		
			// A member of lev 3 or higher may list another member only if uid appears in tagId's
			// parent chain; otherwise the call fails with 1014. Listing oneself (uid == tagId)
			// skips the check.
			if ( uid_bean.lev >= 3 && (uid != tagId ) )
			{
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId,true);
					if (par_list==null || !par_list.contains(uid ) )
					{
						throw new WebException(1014);
					}
			}
		}
		finally
		{
			// The db10 connection is returned before the member query, so it is not held while
			// rows are processed.
			jedis10.close();
		}
		
		ITObject obj1 = TObject.newInstance();
		String sql = "SELECT uid,hp,join_time,lev,parentId,partnerLev,ban "; 
		String order_sql = "ORDER BY lev ASC,partnerLev DESC,hp DESC,uid ASC";//排序的sql		
		
		String where = "FROM group_member WHERE groupId = "+groupId;
		
		long allOtherHp = 0;
		// A positive limit is treated as one-based and turned into a zero-based offset. For
		// example, limit 1 gives offset 0 and limit 21 gives offset 20. The adjusted value is what
		// is echoed back as "limit".
		if ( limit > 0 )
		{
			limit -= 1;
		}
		where += String.format("  AND parentId=%s",tagId);
		// For example, limit 21 and num 20 produce "limit 20,20".
		String limit_sql = String.format("limit %s,%s",limit,num);//limit sql
		
		sql = String.format("%s %s %s %s",sql,where,order_sql,limit_sql);
		log.info("sql:"+sql);	
		ITArray arr = TArray.newInstance();
		ITArray arr1 = DataBase.use().executeQueryByTArray(sql);
		if(arr1.size()>0)
		{
			for (int i = 0; i< arr1.size(); i++)
			{
				ITObject obj = arr1.getTObject(i);			
				AccountBean acc = AccountCache.getAccount(obj.getInt("uid"));	
				
				// Members without an account are skipped. On the first page (offset 0), tagId's
				// own row is also left out.
				if (acc==null || (limit == 0 && acc.id == tagId) )
				{
						continue;
				}
				if (acc!=null)
				{
					obj.putString("nick", acc.nick);
					obj.putString("portrait", acc.portrait);
				}
				else
				{
					obj.putString("nick","");
					obj.putString("portrait","");
				}
								
				// The parent's nick comes from the account cache, then from the account table, and
				// is empty if neither has the id.
				if (obj.getInt("parentId")>0 )
				{
					AccountBean parent_acc = AccountCache.getAccount(obj.getInt("parentId"));
					if (parent_acc != null)
					{
						obj.putString("parentId_nick", parent_acc.nick);
					}
					else
					{
						String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'", obj.getInt("parentId"));
						ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
						if (resultArray.size()==0)
						{
							obj.putString("parentId_nick","");
						}
						else
						{
							ITObject userData = resultArray.getTObject(0);
							obj.putString("parentId_nick", userData.getUtfString("nick"));
						}
					}
				}
				else if ( obj.getInt("lev") <= 2 && tagId != obj.getInt("uid") )
				{
						// A parentless row other than tagId is shown with tagId as its parent. The
						// lev ≤ 2 and lev 3 branches write the same fields.
						AccountBean tag_acc = AccountCache.getAccount(tagId);
						obj.putInt("parentId", tagId);
						obj.putString("parentId_nick", tag_acc.nick);
						log.info("litte mgr uid:" + obj.getInt("uid") );
				}
				else if ( obj.getInt("lev") == 3 && tagId != obj.getInt("uid") )
				{
						AccountBean tag_acc = AccountCache.getAccount(tagId);
						obj.putInt("parentId", tagId);
						obj.putString("parentId_nick", tag_acc.nick);
						log.info("aa litte mgr uid:" + obj.getInt("uid") );
				}
				
				// A row whose member is no longer in the group cache is deleted from arr1, and the
				// index is stepped back so the following row is not skipped.
				GroupMemberBean gmb = GroupCache.getMember(groupId, acc.id);
				if (gmb==null)
				{
					arr1.del(i);
					i--;
				}
				else
				{
					obj.putInt("last_time", gmb.last_time);
					obj.putInt("permission", gmb.permission);
					obj.putInt("score", gmb.score);
					// queueid and seeid come from the cached bean, not from the selected row.
					obj.putInt("queueid", gmb.queueid);
					obj.putInt("seeid", gmb.seeid);
					
					Jedis jedis1b = Redis.use("group1_db1").getJedis();
					try
					{
						// A missing or empty entry in gods_value is reported as -1.
						String diaokongid=jedis1b.hget("gods_value",Integer.toString(acc.id));
                        if (StringUtil.isNotEmpty(diaokongid))
                        {
                        	obj.putInt("diaokongid",Integer.parseInt(diaokongid));
                        }
                        else
                        {
                        	obj.putInt("diaokongid",-1);
                        }                                                                                
					}
					finally
					{
				       		jedis1b.close();
					}
										
					String ugm_key = GroupMemberCache.genKey(groupId, acc.id);
					String group_ban = Redis.use("group1_db10").hget(ugm_key, "group_ban");
					// group_ban is reported as 1 only when the stored field parses to exactly 1. A
					// missing field or any other number gives 0.
					if ( !StringUtil.isEmpty(group_ban) && Integer.parseInt(group_ban) == 1 ) 
					{
						obj.putInt("group_ban", 1);
					}
					else
					{
						obj.putInt("group_ban", 0);
					}
									
					// online is always 1 in this listing.
					obj.putInt("online", 1);
					Jedis jedis9 = Redis.use("group1_db9").getJedis();
					try
					{
						// The window is the current day: begintime is the value returned by
						// getBeginDay, and endtime is 86400 seconds later.
						int endtime = (DateUtils.getBeginDay()+86400);	
						int begintime = endtime - 86400;
						GroupLogService.getMemberData(jedis9, acc.id, obj,groupId, 0, begintime, endtime,false,false);
					}
					finally
					{
						jedis9.close();
					}
					arr.addTObject(obj);					
				}
				
			}
		}
		log.info("arr = " + arr);
		
		// The aggregate fields are always 0 in this listing; totals are computed by getMemberCount
		// and getAllHpCache.
		obj1.putLong("otherHp", allOtherHp );
		obj1.putLong("member_num", 0 );
		obj1.putLong("hp_num1", 0 );
		obj1.putLong("hp_num2", 0 );
		obj1.putTArray("members", arr);
		obj1.putInt("limit", limit);
		
		return obj1;
	}
	
	
	/**
	 * 获取群成员
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param online 未使用
	 * @param type 1 管理员查看时只查群主直属及无上级的成员
	 * @param limit limit value
	 * @param num limt num
	 * @return
	 * @throws Exception
	 */
	public static final ITObject getMembers_1(int groupId, int uid,int tagId,int online, int type, int limit, int num) throws Exception 
	{
		// A variant of getMembers_child. Depending on tagId's level it lists either the whole
		// group or tagId's children, puts tagId itself first at offset 0, and overwrites each
		// row's hp with the Redis value.
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try
		{
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean==null )
			{
				throw new WebException(1002);
			}		
			if ( uid_bean.lev >= 3 && (uid != tagId ) )
			{
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId,true);
					if (par_list==null || !par_list.contains(uid ) )
					{
						throw new WebException(1014);
					}
			}
		}
		finally
		{
			jedis10.close();
		}
		
		ITObject obj1 = TObject.newInstance();
		String sql = "SELECT uid,hp,join_time,lev,parentId,partnerLev,ban "; 
		String order_sql = "ORDER BY lev ASC,partnerLev DESC,hp DESC,uid ASC";//排序的sql		
		
		GroupBean group = GroupCache.getGroup(groupId);
		GroupMemberBean mgr_gmb = GroupCache.getMember(groupId, tagId);
		if (mgr_gmb == null)
		{
			throw new WebException(1002);
		}
		// The view is decided by the listed member tagId, not by the caller. Below lev 3 it is a
		// manager view of the whole group, or with type 1 only the owner's direct members and
		// parentless members. Otherwise it shows only tagId's direct children, paged one-based.
		boolean mgr = mgr_gmb.lev < 3;
		
		String where = "FROM group_member WHERE groupId = "+groupId;
		
		long allOtherHp = 0;
		if ( !mgr )
		{
			if ( limit > 0 )
			{
				limit -= 1;
			}
			where += String.format("  AND parentId=%s",tagId);
		}
		else
		{
			if (type == 1)
			{
				// type 1 narrows the manager view to members whose parent is the owner or nobody.
				// Any other type lists the whole group.
				GroupBean groupBean = GroupCache.getGroup(groupId);
				where += String.format("  AND (parentId=%s OR parentId = 0)",groupBean.owner);
			}
		}
		String limit_sql = String.format("limit %s,%s",limit,num);//limit sql
		
		sql = String.format("%s %s %s %s",sql,where,order_sql,limit_sql);
		ITArray arr = TArray.newInstance();
		// At offset 0, tagId itself is prepended from the cache, and its database row is skipped
		// in the loop below so it does not appear twice. In the manager view offset 0 means the
		// caller passed 0. In the child view it means the caller passed 0 or 1.
		if ( limit == 0 )
		{
			ITObject obj = TObject.newInstance();
			obj.putInt("uid", tagId);
			obj.putInt("join_time", mgr_gmb.join_time);
			obj.putInt("last_time", mgr_gmb.last_time);
			obj.putInt("permission", mgr_gmb.permission);
			obj.putInt("parentId", mgr_gmb.parentId);
			AccountBean acc = AccountCache.getAccount(tagId);
			obj.putString("nick", acc.nick);
			obj.putString("portrait", acc.portrait);
			// tagId's own row is always marked online.
			obj.putInt("online", 1);
			
			if (mgr_gmb.parentId > 0)
			{
				AccountBean parent_acc = AccountCache.getAccount(mgr_gmb.parentId);
				if (parent_acc != null)
				{
					obj.putString("parentId_nick", parent_acc.nick);
				}
				else 
				{
					String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'", mgr_gmb.parentId);
					ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
					if (resultArray.size()==0)
					{
						obj.putString("parentId_nick","");
					}
					else
					{
						ITObject userData = resultArray.getTObject(0);
						obj.putString("parentId_nick", userData.getUtfString("nick"));
					}						
				}
			}
			else
			{
				obj.putString("parentId_nick", "");
			}
			
			Jedis jedis9 = Redis.use("group1_db9").getJedis();
			try
			{
				int endtime = (DateUtils.getBeginDay()+86400);	
				int begintime = endtime - 86400;
				GroupLogService.getMemberData(jedis9, acc.id, obj,groupId, 0, begintime, endtime,false,false);										
			}
			finally
			{
				jedis9.close();
			}
			obj.putInt("partnerLev", mgr_gmb.partnerLev);
			obj.putInt("ban", mgr_gmb.ban);
			obj.putInt("lev", mgr_gmb.lev);
			
			String ugm_key = GroupMemberCache.genKey(groupId, tagId);
			// hp comes from the Redis member hash, not the table, and parseLong throws if the
			// field is absent.
			String hp = Redis.use("group1_db10").hget(ugm_key, "hp");
			obj.putLong("hp",Long.parseLong(hp));
			
			arr.addTObject(obj);
		}
		log.info("sql:"+sql);	
		ITArray arr1 = DataBase.use().executeQueryByTArray(sql);
		if(arr1.size()>0)
		{
			for (int i = 0; i< arr1.size(); i++)
			{
				ITObject obj = arr1.getTObject(i);			
				AccountBean acc = AccountCache.getAccount(obj.getInt("uid"));	
				
				if (acc==null || (limit == 0 && acc.id == tagId) )
				{
						continue;
				}
				if (acc!=null)
				{
					obj.putString("nick", acc.nick);
					obj.putString("portrait", acc.portrait);
				}
				else
				{
					obj.putString("nick","");
					obj.putString("portrait","");
				}
								
				if (obj.getInt("parentId")>0 )
				{
					AccountBean parent_acc = AccountCache.getAccount(obj.getInt("parentId"));
					if (parent_acc != null)
					{
						obj.putString("parentId_nick", parent_acc.nick);
					}
					else
					{
						String sql2 = String.format("SELECT nick FROM account WHERE id ='%d'", obj.getInt("parentId"));
						ITArray resultArray = DataBase.use().executeQueryByTArray(sql2);
						if (resultArray.size()==0)
						{
							obj.putString("parentId_nick","");
						}
						else
						{
							ITObject userData = resultArray.getTObject(0);
							obj.putString("parentId_nick", userData.getUtfString("nick"));
						}
					}
				}
				else if ( mgr_gmb.lev < 3 )
				{
					if ( obj.getInt("lev") <= 2 && tagId != obj.getInt("uid") )
					{
						AccountBean tag_acc = AccountCache.getAccount(tagId);
						obj.putInt("parentId", tagId);
						obj.putString("parentId_nick", tag_acc.nick);
						log.info("litte mgr uid:" + obj.getInt("uid") );
					}
					else if ( obj.getInt("lev") == 3 && tagId != obj.getInt("uid") )
					{
						AccountBean tag_acc = AccountCache.getAccount(tagId);
						obj.putInt("parentId", tagId);
						obj.putString("parentId_nick", tag_acc.nick);
						log.info("aa litte mgr uid:" + obj.getInt("uid") );
					}
				}
				
				GroupMemberBean gmb = GroupCache.getMember(groupId, acc.id);
				if (gmb==null)
				{
					arr1.del(i);
					i--;
				}
				else
				{
					obj.putInt("last_time", gmb.last_time);
					obj.putInt("permission", gmb.permission);
					obj.putInt("score", gmb.score);
					obj.putInt("queueid", gmb.queueid);
					obj.putInt("seeid", gmb.seeid);
					
					Jedis jedis1b = Redis.use("group1_db1").getJedis();
					try
					{
						String diaokongid=jedis1b.hget("gods_value",Integer.toString(acc.id));
                        if (StringUtil.isNotEmpty(diaokongid))
                        {
                        	obj.putInt("diaokongid",Integer.parseInt(diaokongid));
                        }
                        else
                        {
                        	obj.putInt("diaokongid",-1);
                        }                                                                                
					}
					finally
					{
				       		jedis1b.close();
					}
					
					String ugm_key = GroupMemberCache.genKey(groupId, acc.id);
					// The Redis hp overwrites the hp column selected from group_member, and
					// parseLong throws if the field is absent.
					String hp = Redis.use("group1_db10").hget(ugm_key, "hp");
					obj.putLong("hp",Long.parseLong(hp));
					String group_ban = Redis.use("group1_db10").hget(ugm_key, "group_ban");
					if ( !StringUtil.isEmpty(group_ban) && Integer.parseInt(group_ban) == 1 ) 
					{
						obj.putInt("group_ban", 1);
					}
					else
					{
						obj.putInt("group_ban", 0);
					}
									
					obj.putInt("online", 1);
					Jedis jedis9 = Redis.use("group1_db9").getJedis();
					try
					{
						int endtime = (DateUtils.getBeginDay()+86400);	
						int begintime = endtime - 86400;
						GroupLogService.getMemberData(jedis9, acc.id, obj,groupId, 0, begintime, endtime,false,false);
					}
					finally
					{
						jedis9.close();
					}
					arr.addTObject(obj);					
				}
				
			}
		}
		
		obj1.putLong("otherHp", allOtherHp );
		obj1.putLong("member_num", 0 );
		obj1.putLong("hp_num1", 0 );
		obj1.putLong("hp_num2", 0 );
		obj1.putTArray("members", arr);
		obj1.putInt("limit", limit);
		
		return obj1;
	}
	
	
	/**
	 * 获取下属总人数与总hp，结果在redis中缓存cache_time秒
	 * @param uid		用户id
	 * @return
	 * @throws Exception
	 */
	public static final  ITObject getAllHpCache(int groupId,int uid,int cache_time) throws Exception 
	{			
		// The cache keys are the member hash key with :all_temp_hp and :all_temp_total_member
		// appended, both stored in db10.
		String gm_key = GroupMemberCache.genKey(groupId, uid);
		String all_temp_hp_key = gm_key + ":all_temp_hp";
		String all_temp_member_key = gm_key + ":all_temp_total_member";
		String all_temp_hp = Redis.use("group1_db10").get(all_temp_hp_key);
		String all_temp_member = Redis.use("group1_db10").get(all_temp_member_key);
		
		ITObject obj1 = TObject.newInstance();	
		// It counts as a cache hit only when both keys are present and non-empty. If either is
		// missing, both values are recomputed and rewritten.
		if ( all_temp_hp!=null && !StringUtil.isEmpty(all_temp_hp) && all_temp_member!=null && !StringUtil.isEmpty(all_temp_member))
		{
			obj1.putLong("hp", Long.parseLong(all_temp_hp) );
			obj1.putLong("total_member", Long.parseLong(all_temp_member));
		}
		else
		{
			obj1.putLong("hp", 0 );
			obj1.putLong("total_member", 0 );	
			
			String where = "FROM group_member WHERE groupId = "+groupId;
			
			String count_where = where;
			
			// getMemberAllChildren3 starts its string with uid, so the member's own balances are
			// part of the sum. For a non-partner the list is uid alone.
			String childSql = getMemberAllChildren3(groupId, uid);
			count_where = String.format(" %s and uid in (%s)", where, childSql);
			
			// A single query returns the member count and the sum of hp+bank_hp+reward_hp over the
			// uids selected by getMemberAllChildren3. IFNULL makes the sum 0 when no row matches.
			String count_sql = String.format("SELECT (SELECT COUNT(1) %s) num,(SELECT IFNULL(SUM(hp+bank_hp+reward_hp),0) %s) t_hp1",count_where,count_where);
			log.info("dbg getAllHp count_sql");
			ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
			if (arr.size()>0)
			{
				ITObject obj = arr.getTObject(0);
				long _allNum = obj.getLong("num");		
				
				// The sum is read as a double and truncated to a long.
				long _allHp= obj.getDouble("t_hp1").longValue();
				
				

				obj1.putLong("hp", _allHp );
				obj1.putLong("total_member", _allNum);
				
				// Each key gets its own TTL of cache_time seconds, so one can outlive the other;
				// the check above treats that as a miss.
				Redis.use("group1_db10").set(all_temp_hp_key, ""+_allHp);
				Redis.use("group1_db10").expire(all_temp_hp_key, cache_time);
				
				Redis.use("group1_db10").set(all_temp_member_key, ""+_allNum);
				Redis.use("group1_db10").expire(all_temp_member_key, cache_time);
			}
			else
			{
				obj1.putLong("hp", 0 );
				obj1.putLong("total_member", 0 );	
			}
		}										
		return obj1;
	}
	
	/**
	 * 获取群成员人数与hp合计
	 * @param groupId
	 * @param uid
	 * @return
	 * @throws Exception
	 */
	public static final ITObject getMemberCount(int groupId, int uid) throws Exception 
	{
		ITObject obj1 = TObject.newInstance();
		String sql = "SELECT uid "; 
		
		GroupMemberBean mgr_gmb = GroupCache.getMember(groupId, uid);
		// Managers below lev 3 get totals for the whole group straight from the table. Everyone
		// else gets totals for their own subtree, cached for 30 seconds.
		boolean mgr = mgr_gmb.lev < 3;
		
		String where = "FROM group_member WHERE groupId = "+groupId;
		
		String count_where = where;
		
		long allOtherHp = 0;
		long allHp = 0;
		if (!mgr)
		{
			obj1.putLong("member_num", 0 );
			obj1.putLong("hp_num1", 0 );
			obj1.putLong("hp_num2", 0 );
			
			ITObject obj2 = getAllHpCache(groupId, uid, 30);
			obj1.putLong("member_num", obj2.getLong("total_member") );
			obj1.putLong("hp_num1", obj2.getLong("hp") );
			obj1.putLong("hp_num2", 0 );
		}
		else
		{
			sql = String.format("%s %s",sql,where);						
			// The manager total sums hp, bank_hp and reward_hp over every row of the group. For
			// example, rows (100, 50, 0) and (200, 0, 25) give 375.
			String count_sql = String.format("SELECT (SELECT COUNT(1) %s) num,(SELECT IFNULL(SUM(hp+bank_hp+reward_hp),0) %s) t_hp1",count_where,count_where);
			ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
			
			if(arr.size()>0)
			{
				ITObject obj = arr.getTObject(0);
				allHp = obj.getDouble("t_hp1").longValue();
				
				obj1.putLong("member_num", obj.getLong("num") );
				obj1.putLong("hp_num1", obj.getDouble("t_hp1").longValue() );
				obj1.putLong("hp_num2", 0 );
			}
			else
			{
				obj1.putLong("member_num", 0 );
				obj1.putLong("hp_num1", 0 );
				obj1.putLong("hp_num2", 0 );		
			}
		}
		
		obj1.putLong("otherHp", allOtherHp );
		if ( mgr_gmb.lev == 1 )
		{
			log.info("otherHp = " + allOtherHp);
			log.info("allHp = " + allHp);
		}
		return obj1;
	}
	
	/**
	 * Static helpers over the group member hashes (Redis db10), reward sorted sets and the account
	 * table. Every Jedis taken from a pool here is closed in a finally block.
	 */

    /**
     * 查找用户身边的人 find 用户团内id queryId 被查询用户
     */
    public static final ITObject findMember(int groupId, int uid, int queryId,
            String tagName) throws Exception {
        // Returns a members array with at most the queried member plus any member matched by a
        // numeric tagName. Each entry is filtered by what the caller's level may see and filled
        // from the member hash, AccountCache, gods_value and today's db9 data.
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
                        // These fields must be present in the hash; parseLong and parseInt throw
                        // otherwise.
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
                        // The direct lookup expects the queried account to be in AccountCache.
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
                                    temp.putLong("hp",
                                            Long.parseLong(map.get("hp")));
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
        // The whole member hash is read in one call.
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
        // Lists uid's direct children that are partners, paged with limit as the offset and num as
        // the count, optionally narrowed to one qid.
        ITObject obj1 = TObject.newInstance();
        String qid_sql = "";
        GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
        // self covers both qid 0 and qid equal to the caller.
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
                // A positive qid other than uid narrows the query to that single child.
                qid_sql = "AND uid=" + qid;
            }
            // Only direct children with partnerLev above 0 are listed.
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
                // Scores are stored as doubles and truncated by intValue, so 12.7 reads as 12; a
                // member with no entry reads as 0.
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
        // hpConfig is parsed as JSON to read maxRound, which decides which plays the isSingle
        // filter keeps.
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
                // Below partnerLev 1 the ceiling is the parent's own stored value in this play. A
                // parent with no entry caps the child at 0, so any positive value returns 1.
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
	
    /**
     * 设置洗牌奖励
     * parentId 下级的parentId
     * tagId 下级ID
     * pid 玩法
     * value 洗牌奖励
     * all 是否应用全局
     * isSingle 是否应用同模式
     * @throws Exception 
     */
    public static final int setXiPaiReward(int groupId, int parentId, int tagId, int partnerLev, int pid, int value, boolean all, int isSingle) throws Exception {
        
    	// Sets tagId's xipai reward for play pid, or with all true for every active play in scope.
    	// It works like setReward but on the xipai reward sets and the play's xipai fields.
    	// Returns 1 when value exceeds a ceiling, otherwise 0; a missing play throws 1007 and the
    	// parent rule throws 1014.
    	log.info("setXiPaiReward parentId:"+parentId+" tagId:"+tagId+" pid:"+pid+" value:"+value+" all:"+all+" isSingle:"+isSingle);		
		
 		GroupPlayBean gpbm = GroupCache.getPlay(groupId, pid);
 		
 		if (gpbm == null) {
 			throw new WebException(1007);
 		}
 		
 		ITObject hpObj = TObject.newFromJsonData(gpbm.hpConfig);
 		
 		int maxRound = 0;
 		
 		if (hpObj.getInt("maxRound") != null) {
 			maxRound = hpObj.getInt("maxRound");
 		} 
 		        
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        
        // Shares the group_play_award_lock name with setReward, so both reward setters across all
        // groups run one at a time.
        RedisLock lock = new RedisLock("group_play_award_lock", jedis10);
        
		lock.lock();
		
		try {
        
	        GroupMemberBean uid_bean = GroupCache.getMember(groupId, parentId);
	        
	        if (uid_bean == null) {
	        	throw new WebException(1002);
	        }
	        
	        if (uid_bean.lev >= 3 && parentId != tagId) {
	        	List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
	        	if (par_list == null || !par_list.contains(parentId)) {
	        		throw new WebException(1014);
	        	}
	        }
	        
	        // Values live in the play's xipai reward sorted set, keyed by member uid.
	        String p_reward_key = GroupCache.genXiPaiRewardKey(groupId, pid);
	        
	        int p_reward = 0;//父亲的洗牌奖励
	        
	        if (partnerLev == 1) {
	        	// A first-level partner's ceiling is the play's configured xipai_reward. Deeper
	        	// partners are capped by their parent's stored value, or 0 when it is absent.
	        	p_reward = gpbm.xipai_reward;
	        } else {
	        	Double tem = jedis10.zscore(p_reward_key, parentId+"");
	        	p_reward = tem == null ? 0 : tem.intValue();
	        }
	        
	        // Returns 1 before any write, so a value above the ceiling leaves every score
	        // untouched.
	        if (value > p_reward) {//设置的数值超过了父亲的加成
	        	return 1;
	        }
	        
	        int tagOldReward = 0;//设置的旧的加成数值
	        
	        int diff = 0;
	        
	        Double tem = jedis10.zscore(p_reward_key, tagId+"");
	    	tagOldReward = tem == null ? 0 : tem.intValue();
	    	
	    	// Only a decrease produces a diff; raising a value leaves the other members unchanged.
	    	if (value < tagOldReward) {//如果下级的加成数值小于旧的数值
	        	diff = tagOldReward - value;
	        }
	        
	        if (!all) {//只能同个玩法
	        	// With all false, only play pid is written.
	        	jedis10.zadd(p_reward_key, value, tagId+""); 
	        	
	        	if (diff > 0) {	        		
	        		// Each member listed by getChildParentList for tagId loses diff in this play,
	        		// floored at 0. For example, lowering tagId from 40 to 25 gives diff 15, so a
	        		// member at 30 becomes 15 and one at 10 becomes 0.
	        		List<Integer> listParent = Utility.getChildParentList(groupId, tagId, false);
	        		
	        		for (Integer parId : listParent) {
	        			Double temPar = jedis10.zscore(p_reward_key, parId+"");
	        			p_reward = temPar == null ? 0 : temPar.intValue();
	        			int newValue = 0;
	        			if (p_reward > diff) {
	        				newValue = p_reward - diff;
	        			}
	        			jedis10.zadd(p_reward_key, newValue, parId+"");
	        		}	        		
	        	}
	        	return 0;
	        }
	        
	        String gp_key = GroupCache.genPidsKey(groupId);
	        
	        // The batch targets every play scored exactly 11, as setReward does.
	        Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 11, 11);
	        
	        if (pids.size() > 0) {	
	        
	        	// The first pass only validates. Any play in scope whose ceiling is below value
	        	// returns 1 before anything is written.
	        	for (String strPid : pids) {
	        		
	        		p_reward_key = GroupCache.genXiPaiRewardKey(groupId, Integer.parseInt(strPid));
	    	        
	    	        GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
	    	        
	    	        if (isSingle > 0) {
	    	        	ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
		    	        
		    	        int tempMaxRound = 0;
		    	 		
		    	 		if (hpObjTemp.getInt("maxRound") != null) {
		    	 			tempMaxRound = hpObjTemp.getInt("maxRound");
		    	 		} 	    	    	        	
	    	        	// With isSingle set, plays fall into two classes, maxRound 1 and
	    	        	// everything else, and plays outside pid's class are skipped. For example,
	    	        	// a pid with maxRound 1 skips a play with maxRound 8.
	    	        	if (maxRound == 1 && tempMaxRound != 1 || maxRound != 1 && tempMaxRound == 1) {
	    	        		continue;
	    	    		}	    	        	        	
	    	        }
	    	        
	    	        // Plays whose xipai value type differs from pid's are skipped in both passes.
	    	        if (gpb.xipai_rewardValueType != gpbm.xipai_rewardValueType) {//改后台玩法跟此玩法洗牌奖励值类型不一样
	    	        	continue;
	    	        }
	    	        int p_reward_max = 0;
	    	        if (partnerLev == 1) {
	    	        	p_reward_max = gpb.xipai_reward;
	    	        } else {
	    	        	tem = jedis10.zscore(p_reward_key, parentId+"");
	    	        	p_reward_max = tem == null ? 0 : tem.intValue();
	    	        }
	    	        if (p_reward_max < value) {//设置的数值超过了父亲的加成
			        	return 1;
			        }
	        	}	
	        	
	        	// The second pass writes value to each play in scope and computes that play's own
	        	// diff from tagId's old value there.
	        	for (String strPid : pids) {
	        		
	        		tagOldReward = 0;//设置的旧的加成数值
	    	        
	    	        diff = 0;
	    	        
	    	        GroupPlayBean gpb = GroupCache.getPlay(groupId, Integer.parseInt(strPid));
	    	        
	    	        if (isSingle > 0) {
	    	        	ITObject hpObjTemp = TObject.newFromJsonData(gpb.hpConfig);
		    	        
		    	        int tempMaxRound = 0;
		    	 		
		    	 		if (hpObjTemp.getInt("maxRound") != null) {
		    	 			tempMaxRound = hpObjTemp.getInt("maxRound");
		    	 		} 	    	    	        	
	    	        	if (maxRound == 1 && tempMaxRound != 1 || maxRound != 1 && tempMaxRound == 1) {
	    	        		continue;
	    	    		}	    	        	        	
	    	        }
	    	        
	    	        if (gpb.xipai_rewardValueType != gpbm.xipai_rewardValueType) {//改后台玩法跟此玩法洗牌奖励值类型不一样
	    	        	continue;
	    	        }
	    	        
	    	        p_reward_key = GroupCache.genXiPaiRewardKey(groupId, Integer.parseInt(strPid));
	    	        
	    	        tem = jedis10.zscore(p_reward_key, tagId+"");
	    	    	tagOldReward = tem == null ? 0 : tem.intValue();
	    	    	
	    	    	if (value < tagOldReward) {//如果下级的加成数值小于旧的数值
	    	        	diff = tagOldReward - value;
	    	        }	        
	    	    	
		        	jedis10.zadd(p_reward_key, value, tagId+""); 
		        	
		        	if (diff > 0) {	        		
		        		List<Integer> listParent = Utility.getChildParentList(groupId, tagId, false);
		        		
		        		for (Integer parId : listParent) {
		        			Double temPar = jedis10.zscore(p_reward_key, parId+"");
		        			p_reward = temPar == null ? 0 : temPar.intValue();
		        			int newValue = 0;
		        			if (p_reward > diff) {
		        				newValue = p_reward - diff;
		        			}
		        			jedis10.zadd(p_reward_key, newValue, parId+"");
		        		}	        		
		        	}
	        	}	        	        	
	        }     	        	        	        	        
	        return 0;
		} finally {
			lock.unlock();
		}        
    }
    
    /**
     * Pins or unpins the group in uid's list and mirrors the score to top_time on uid's member
     * hash. Refuses with 1018 when the group's opt is not 1. Returns the score written.
     */
    public static final int topGroup(int groupId, int uid, boolean top) throws Exception {
    	
        String group_key = GroupCache.genKey(groupId);
        
        Jedis jedis11 = Redis.use("group1_db11").getJedis();
        
        RedisLock lock = new RedisLock(group_key, jedis11);

		try {
			lock.lock();
            String opt1 = jedis11.hget(group_key, "opt");
    		
    		if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
    			throw new WebException(1018);
    		} 
    		
    		// top true scores the group with the current second, and false resets it to 0, the
    		// unpinned score.
    		long time = top ? System.currentTimeMillis()/1000 : 0;
    		
    		jedis11.zadd(GroupCache.genGroupsKey(uid), time, groupId+"");
    		
    		String gm_key = GroupMemberCache.genKey(groupId, uid);
    		
    		Jedis jedis10 = Redis.use("group1_db10").getJedis();
    		try {
    			jedis10.hset(gm_key, "top_time", time+"");
	        	
	    		BaseCache.updateCacheVer(jedis10, gm_key);
    		} finally {
                jedis10.close();
            }
    		
    		// The score is returned as an int, and is 0 when unpinned.
    		return (int)time;
		} finally {
			lock.unlock();
		}        
    }
    
    /**
     * Applies the settings in reqData to the group's db11 hash and the name to SQL, then publishes
     * the change.
     */
    public static final void updateGroupInfo(int groupId, String name, ITObject reqData) throws Exception {
    	
    	log.info("updateGroupInfo name:"+name+" reqData:"+reqData.toString());
    	boolean ban = reqData.getBoolean("ban");
    	String notice = reqData.getString("notice");
    	int dissolve_opt = reqData.getInt("dissolve_opt");
    	int kick_opt = reqData.getInt("kick_opt");
    	int ban_apply = reqData.getInt("ban_apply");
    	boolean ban_chat1 = reqData.getBoolean("ban_chat1");
    	boolean ban_chat2 = reqData.getBoolean("ban_chat2");
    	int option = reqData.getInt("option");
    	int showNum = reqData.getInt("show_num");
    	
    	int exit_opt = 0;
    	
    	// ban is stored as "1" or "0".
    	String _ban = (ban ? 1 : 0) + "";
    	
    	//转义名称中的引号和反斜杠，避免拼接SQL被注入
    	String safeName = name == null ? null : name.replace("\\", "\\\\").replace("'", "''");
    	
    	// Only the name reaches SQL; every other setting lives in the db11 hash alone.
    	String sql = String.format("update groups set name='%s' where id = %s", safeName, groupId);
		
		Utility.evtdb(groupId, 1, sql);
		
    	Map<String,String> map = new HashMap<String,String>();
    	
    	map.put("name", name);
    	map.put("notice", name);
    	map.put("ban", _ban);
    	map.put("dissolve_opt", dissolve_opt+"");
    	map.put("kick_opt", kick_opt+"");
    	map.put("notice", notice);
    	map.put("ban_apply", ban_apply+"");
    	// The two chat flags are stored as the strings "true" or "false", unlike ban.
    	map.put("ban_chat1", ban_chat1+"");
    	map.put("ban_chat2", ban_chat2+"");
    	// exit_opt is always written as 0, so after an update exitGroup checks only option bit
    	// 0x0002.
    	map.put("exit_opt", exit_opt+"");
    	map.put("option", option+"");
    	map.put("show_num", showNum+"");
    	
    	String key = GroupCache.genKey(groupId);
    	
    	Jedis jedis11 = Redis.use("group1_db11").getJedis();
    	
    	try {
	    	jedis11.hmset(key, map);
	    	
	    	BaseCache.updateCacheVer(jedis11, key);
    	} finally {
            jedis11.close();
        }
    	
    	// The event is published after the hash and version are written.
    	GroupPublisherService.updateGroupEvt(groupId, name, ban, notice, option, showNum);
    }
    
    /**
     * Sets the ban flag on tagId. With optType 2 and a partner tagId, it also sets ban and
     * group_ban on the partner and its whole downline. A lev 2 manager needs PERMISSION_BAN. A lev
     * 3 or higher manager acting on someone else must be an ancestor. A manager whose own
     * group_ban is 1 gets 1025.
     */
    public static final void banMember(int groupId, int uid, int tagId, int optType, int ban) throws Exception {
    	
    	String gm_key = GroupMemberCache.genKey(groupId, tagId);
		
		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		RedisLock lock = new RedisLock(gm_key, jedis10);

		try {
			
            // Membership is checked before any lock is held.
            String opt1 = jedis10.hget(gm_key, "opt");
    		
    		if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
    			throw new WebException(1002);
    		}     		
    		
    		String mng_key = GroupMemberCache.genKey(groupId, uid);
	        
    		RedisLock lock1 = new RedisLock(mng_key, jedis10);
	        
    		try {
	    		lock1.lock();
	    		
	    		// parseInt throws when the manager's hash lacks lev.
	    		int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
	    		
	    		if (mgn_lev == 2) {//管理者，看看有没权限
	    			String permission = jedis10.hget(mng_key, "permission");
	    			if (StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & PERMISSION_BAN) == 0) {
	    				throw new WebException(1014);
	    			}
	    		} else if (mgn_lev >= 3 && uid != tagId) {//代理，操作者 必须是 被操作者的父级才行，或者被操作者就是操作者
	    			List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
	    			
	    			if (par_list == null || !par_list.contains(uid)) {
	    				throw new WebException(1014);
		        	}
	    		}
	    		
	    		String group_ban = jedis10.hget(mng_key, "group_ban");
	    		
	    		if (!StringUtil.isEmpty(group_ban) && Integer.parseInt(group_ban) == 1) {
	    			throw new WebException(1025);
	    		}
    		} finally {
    			lock1.unlock(false);
    		}
    		// The target's lock is taken only now: uid may be tagId, whose key lock1 held.
    		lock.lock();
    		
    		log.info("uid:"+uid+" ban_member:"+tagId+" optType:"+optType+" ban:"+ban);
    		
    		boolean isPartner = false; 
    		
    		GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
    		
    		// Only optType 2 on a partner spreads the ban. Any other optType, or a plain member,
    		// changes tagId alone.
    		if (optType == 2 && gmb.partnerLev > 0) {
    			isPartner = true;
    		} 
    		
    		String _ban = ban+"";
    		
	        if (isPartner) {
	        	
	        	HashSet<Integer> hashSet = new HashSet<Integer>();
	        	hashSet.add(tagId);
	        	
	        	ArrayList<Integer> arrayList = new ArrayList<Integer>();
	        	arrayList.add(tagId);
	        	
	        	gm_key = GroupMemberCache.genKey(groupId, tagId);
		    	// The partner's own hash gets both ban and group_ban. addMember later copies
		    	// group_ban 1 from a manager onto each member that manager adds.
		    	jedis10.hset(gm_key, "ban", _ban);
		    	jedis10.hset(gm_key, "group_ban", _ban);
		    	BaseCache.updateCacheVer(jedis10, gm_key);//更新缓存值
	        	
	        	while(!arrayList.isEmpty()) {
	        		
	        		ArrayList<Integer> arrayListTemp = new ArrayList<>();
	        		
	        		arrayListTemp.addAll(arrayList);
	        		
	        		arrayList.clear();
	        		
	        		for (int i = 0;i<arrayListTemp.size();i++) {
	        			
	        			int tmpTagId = arrayListTemp.get(i);
	        			
			        	String child_list2 = Utility.getChildParentSql(groupId, tmpTagId,true);
			        	
			        	// Each round updates in SQL the same set that the following select
			        	// returns: the children of tmpTagId through the getChildParentSql list,
			        	// plus tmpTagId itself.
			        	String sql = String.format("update group_member set ban = %s where groupId = %s and (parentId in(%s) or uid = %s)", _ban, groupId, child_list2, tmpTagId);
			    		
			    		Utility.evtdb(groupId, 1, sql);
			    		
			    		sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId, child_list2, tmpTagId);
			    		
			    		ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
			    		
			    		if (tmplist.size() > 0) {
			    			
			    			for (int j = 0; j<tmplist.size() ; j++) {
			    				
			    				ITObject tem = tmplist.getTObject(j);
			    				
			    				int childId = tem.getInt("uid");
			    				
			    				if (!hashSet.contains(childId)) {
			    					
			    					gm_key = GroupMemberCache.genKey(groupId, childId);
			    			    	jedis10.hset(gm_key, "ban", _ban);
			    			    	jedis10.hset(gm_key, "group_ban", _ban);
			    			    	BaseCache.updateCacheVer(jedis10, gm_key);//更新缓存值
			    					
			    					hashSet.add(childId);
			    					
			    					arrayList.add(childId);
			    				}
			    			}
			    		}
	        		}	        			        		
	        	}	        	
	        } else {
	    		// On the single-member path only ban is written, in SQL and in the hash; group_ban
	    		// is left as it was.
	    		String sql = String.format("update group_member set ban = %s where uid = %s AND groupId = %s", _ban,tagId,groupId);
	    		
	    		Utility.evtdb(groupId, 1, sql);
	    		
	    		jedis10.hset(gm_key, "ban", _ban);
            	BaseCache.updateCacheVer(jedis10, gm_key);//更新缓存值 	
	    	}
	        
		} finally {
			lock.unlock();
		}
    }
    
    /**
     * Stores ban_max_value as parent_black_max_value on tagId's member hash.
     */
    public static final void blackPartner(int groupId, int uid, int tagId, int optType, int ban, int ban_rate, int ban_max_value) throws Exception {
    	
	    	String gm_key = GroupMemberCache.genKey(groupId, tagId);
			
			Jedis jedis10 = Redis.use("group1_db10").getJedis();
	
			RedisLock lock = new RedisLock(gm_key, jedis10);
	
			try {
				boolean isPartner = false; 
	    		
	    		GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
	    		
	    		if (optType == 2 && gmb.partnerLev > 0) {
	    			
	    			isPartner = true;
	    		} 
				
	        	gm_key = GroupMemberCache.genKey(groupId, tagId);
		    	jedis10.hset(gm_key, "parent_black_max_value", ban_max_value+"");
			} finally {
				lock.unlock();
			}
    }
    
    /**
     * Writes tagId's black flag, rate and maximum into its member hash under tagId's lock, after
     * checking that tagId is an active member. With optType 2 and a partner tagId, the group_black
     * fields are written as well.
     */
    public static final void blackMember(int groupId, int uid, int tagId, int optType, int ban, int ban_rate, int ban_max_value) throws Exception {    	
        
    	String gm_key = GroupMemberCache.genKey(groupId, tagId);
		
		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		RedisLock lock = new RedisLock(gm_key, jedis10);

		try {
			lock.lock();
            String opt1 = jedis10.hget(gm_key, "opt");
    		
    		if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
    			throw new WebException(1002);
    		}     		
    		
    		String mng_key = GroupMemberCache.genKey(groupId, uid);
	        
    		new RedisLock(mng_key, jedis10);
    		
    		boolean isPartner = false; 
    		
    		GroupMemberBean gmb = GroupCache.getMember(groupId, tagId);
    		
    		if (optType == 2 && gmb.partnerLev > 0) {
    			
    			isPartner = true;
    		} 	        
	        
    		if (ban != 0) {//黑名单
    			if (Redis.use("group1_db1").sismember("gods", Integer.toString(tagId))) {
			    }
    		}
    		
    		String _ban = ban+"";
    		
    		// For ban 1 or 2, ban_rate is replaced by the black or white field of the db1
    		// black_rate hash when that field parses as an int. If it is missing or not a number,
    		// the caller's ban_rate stays.
    		if (ban == 1 ) {
        		try {
        			ban_rate = Integer.parseInt(Redis.use("group1_db1").hget("black_rate", "black"));
        		} catch (Exception e) {
        			
        		}
        	} else if (ban == 2 ) {
        		try {
        			ban_rate = Integer.parseInt(Redis.use("group1_db1").hget("black_rate", "white"));
        		} catch (Exception e) {
        			
        		}
        	}
    		
    		log.info("uid:"+uid+" black_member:"+tagId+" ban:"+ban+" ban_rate:"+ban_rate+" ban_value:"+ban_max_value);
    		
	        // For a partner with optType 2, the hash also gets group_black, group_black_key set to
	        // its own key, and group_black_now_value reset to "0". A plain update writes only
	        // black, the rate and the maximum.
	        if (isPartner) {
	        	HashSet<Integer> hashSet = new HashSet<Integer>();
	        	hashSet.add(tagId);
	        	
	        	ArrayList<Integer> arrayList = new ArrayList<Integer>();
	        	arrayList.add(tagId);
	        	
	        	gm_key = GroupMemberCache.genKey(groupId, tagId);
		    	jedis10.hset(gm_key, "black", _ban);
		    	jedis10.hset(gm_key, "group_black", _ban);
		    	jedis10.hset(gm_key, "group_black_rate", ban_rate+"");
		    	jedis10.hset(gm_key, "group_black_key", gm_key);
		    	jedis10.hset(gm_key, "group_black_max_value", ban_max_value+"");
		    	jedis10.hset(gm_key, "group_black_now_value", "0");
		    	
		    	BaseCache.updateCacheVer(jedis10, gm_key);//更新缓存值
	    	} else {
	    		jedis10.hset(gm_key, "black", _ban);
	    		jedis10.hset(gm_key, "group_black_rate", ban_rate+"");
	    		jedis10.hset(gm_key, "group_black_max_value", ban_max_value+"");
            	BaseCache.updateCacheVer(jedis10, gm_key);//更新缓存值 	
	    	}
		} finally {
			lock.unlock();
		}
    }
    
    /**
     * Sets the play's ban field and bumps cache_ver directly with hincrBy, without a lock, SQL or
     * event.
     */
    public static final void banPlay(int groupId, int pid, int ban) throws Exception{
    	
    	log.info("banPlay pid:"+pid+" ban:"+ban);
    	
    	String p_key = GroupCache.genPlayKey(groupId, pid);
    	
    	Redis.use("group1_db11").hset(p_key, "ban", ban+"");
    	
    	Redis.use("group1_db11").hincrBy(p_key, "cache_ver", 1);
    }
    
    /**
     * Strips brackets and spaces before storing, so "[3, 5]" is kept as "3,5" in the db2
     * genusersplay hash. The field is the uid alone.
     */
    public static final void banMemberPlay(int groupId, String pids, int uid) throws Exception {
    	log.info("banPlay pid:"+pids+" member:"+uid);
    	Redis.use("group1_db2").hset("genusersplay", uid + "", pids.replace("[", "").replace("]", "").replaceAll(" ", ""));
    }
    
    /**
     * Removes uid's entry from genusersplay.
     */
    public static final void cleanMemberPlay(int groupId, int uid) throws Exception {
    	log.info("cleanPlay  member:"+uid);
    	Redis.use("group1_db2").hdel("genusersplay", uid + "");
    }
    
    /**
     * Parses the stored list back into ints, so "3,5" gives [3, 5]. A missing or empty value gives
     * an empty array.
     */
    public static final ITArray getMemberPlayList(int groupId, int uid) throws Exception {
    	log.info("cleanPlay  member:"+uid);
    	String list = Redis.use("group1_db2").hget("genusersplay", uid + "");
    	
    	ITArray arr = TArray.newInstance();
    	
		if (list == null || list.length() == 0) {
			
		} else {
			String[] pids = list.split(",");
			
			if (pids.length > 0) {
				
				for (int i = 0;i < pids.length; i++) {
					arr.addInt(Integer.parseInt(pids[i]));
				}
			}
		}
    	return arr;
    }
    
    /**
     * Sets the play's mark field and bumps cache_ver directly.
     */
    public static final void markPlay(int groupId, int pid, int mark) throws Exception{
    	
    	String p_key = GroupCache.genPlayKey(groupId, pid);
    	
    	Redis.use("group1_db11").hset(p_key, "mark", mark+"");
    	
    	Redis.use("group1_db11").hincrBy(p_key, "cache_ver", 1);
    }
    
    /**
     * Counts active plays, those with pid scores 10 or 11, whose play hash has mark 1. The play
     * key is built inline as g{groupId}:play:{pid}.
     */
    public static final int getMarkedPlayCount(int groupId) throws Exception {
    	
    	Jedis jedis11 = Redis.use("group1_db11").getJedis();
    	
    	int count = 0;
    	
    	try {		
            String gpids_key = GroupCache.genPidsKey(groupId);
            Set<String> pids = jedis11.zrangeByScore(gpids_key, 10, 11);
            
            String key = "g{"+groupId+"}:play:";
            
            for (String tem : pids) {
            	String gp_key = key+tem; 
            	
            	String str = Redis.use("group1_db11").hget(gp_key, "mark");
            	
            	if (str != null) {
                	
                	if (Integer.parseInt(str) == 1) {
                		
                		count++;
                	}
                }
            }
	    } finally {
	    	jedis11.close();
	    }
		
    	return count;
    }
    
    /**
     * opt 1 promotes a lev 3 member with no partner level and no parent to lev 2 with permission
     * 31, all five bits. opt 2 demotes a lev 2 member back to 3 with permission 0. Any other
     * combination throws 1, as does a partner (1023) or a member with a parent (1003).
     */
    public static final ITObject updateMemberMgr(int groupId, int tagId, int opt) throws Exception {
    	
    	log.info("updateMemberMgr tagId:"+tagId+" opt:"+opt);
    	
    	Jedis jedis10 = Redis.use("group1_db10").getJedis();
    	
    	String gm_key = GroupMemberCache.genKey(groupId, tagId);
        
        RedisLock lock = new RedisLock(gm_key, jedis10);
        
        try {
        	lock.lock();
        	String opt1 = jedis10.hget(gm_key, "opt");
    		
    		if (StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1) {
    			throw new WebException(1002);
    		} 
    		
    		int clev = Integer.parseInt(jedis10.hget(gm_key, "lev"));
    		
    		if (opt == 1 && clev == 3) {//设置管理员
    			
    			int partnerLev = Integer.parseInt(jedis10.hget(gm_key, "partnerLev"));
    			
    			if (partnerLev > 0) {
    				throw new WebException(1023);
    			}
    			
    			int member_parentId = Integer.parseInt(jedis10.hget(gm_key, "parentId"));
    			
    			if (member_parentId > 0) {
    				throw new WebException(1003);
    			}
    			
    		    clev = 2;
    		} else if (opt == 2 && clev == 2) {//取消管理员
    			clev = 3;
    		} else {
    			throw new WebException(1);
    		}
    		
    		String sql = String.format("update group_member set lev = %s where uid = %s AND groupId = %s", clev,tagId,groupId);
    		
    		Utility.evtdb(groupId, 1, sql);
    		
    		// The event is published before the hash changes, with 2 and the new lev passed
    		// through.
    		GroupPublisherService.updateMemberEvt(groupId, tagId, 2, clev);
    		
	    		jedis10.hset(gm_key, "lev", clev+"");
            	BaseCache.updateCacheVer(jedis10, gm_key);//更新缓存值 
            	
            	int permission = 0;
            	
            	if (clev == 2) {
            		//管理员默认权限
            		permission = 31;
            		jedis10.hset(gm_key, "permission", permission+"");
            	} else {
            		jedis10.hset(gm_key, "permission", permission+"");
            	}
                
                ITObject resData = TObject.newInstance();
        		
        		resData.putInt("permission", permission);	
        		
        		return resData;
    		
        } finally {
        	lock.unlock();
        }
    }


	/**
	 * Creates a play on the lowest-scored free play id of the group. It stores its settings in
	 * db11, marks the id active, seeds reward values for first-level partners and publishes the
	 * new play. Returns pid, gameType, maxPlayers and maxRound; throws 1004 when no free id
	 * remains.
	 */
	public static final ITObject addPlay(int groupId, int gameId,
			String name, int deskId, ITObject config, ITObject hpData, int hpOnOff, int uid)
			throws Exception {
		log.info("addPlay gameId:" + gameId + " name:" + name + " config:"
				+ config + " hpData:" + hpData + " hpOnOff:" + hpOnOff);
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		RedisLock lock = null;
		try {
			// 检查剩余部落数
			String gp_key = GroupCache.genPidsKey(groupId);
			// time is in milliseconds, while free ids are scored in seconds, so this upper bound
			// covers every free id. The lower bound 20 excludes active plays scored 10 or 11.
			long time = System.currentTimeMillis();
			long free_num = jedis11.zcount(gp_key, 20, time);
			if (free_num == 0) {
				throw new WebException(1004);
			}
			lock = new RedisLock(gp_key, jedis11);
			lock.lock();
			// Offset 0 and count 1 return the lowest score first: the id freed longest ago, or the
			// next in the initial pool order.
			Set<String> pids = jedis11.zrangeByScore(gp_key, 20,time, 0, 1);
			if (pids.size() == 0) {
				throw new WebException(1004);
			}
			int pid = 0;
			Iterator<String> iterator = pids.iterator();
			if (iterator.hasNext()) {
				String tem = iterator.next();
				pid = Integer.parseInt(tem);
			}
			GameBean gb = GameCache.getGame(gameId);
			int gameType = gb.gameType;
			int maxPlayers = gb.maxPlayers;
			// config's maxPlayers overrides the game's default and is written back into config.
			if (config.containsKey("maxPlayers")) {
				maxPlayers = config.getInt("maxPlayers");
			}
			int opt = config.getInt("opt");
			int maxRound = getMaxRound(gameId, opt);
			// maxRound is stored inside hpData and returned to the caller.
			hpData.putInt("maxRound", maxRound);
			log.info("addPlay() maxRound=" + maxRound);
			config.putInt("maxPlayers", maxPlayers);
			config.putInt("pid", pid);
			// rewards_type, rewardValueType, rewards_val and times must be present in hpData. The
			// xipai fields and robot_room default to 1, 1, 1000000 and 0 when absent.
			int rewardType = hpData.getInt("rewards_type");
			int rewardValueType = hpData.getInt("rewardValueType");

			int xipai_rewardType = 1; // 设置默认值
			if (hpData.containsKey("xipai_rewardType")) {
				xipai_rewardType = hpData.getInt("xipai_rewardType");
			}
			int xipai_rewardValueType = 1;// 设置默认值
			if (hpData.containsKey("xipai_rewardValueType")) {
				xipai_rewardValueType = hpData.getInt("xipai_rewardValueType");
			}

			int reward = hpData.getInt("rewards_val");

			int xipai_reward = 1000000;// 设置默认值
			if (hpData.containsKey("xipai_rewards_val")) {
				xipai_reward = hpData.getInt("xipai_rewards_val");
			}

			int robot_room = 0;// 设置默认值
			if (hpData.containsKey("robot_room")) {
				robot_room = hpData.getInt("robot_room");
			}

			// The reward fields are removed from hpData before it is serialised, because
			// payToRedis stores them as separate hash fields.
			hpData.remove("rewards_type");
			hpData.remove("rewards_val");
			hpData.remove("rewardValueType");
			hpData.remove("xipai_rewards_val");
			hpData.remove("xipai_rewardType");
			hpData.remove("xipai_rewardValueType");

			// The play's db9 counters are deleted, so a reused play id starts from zero.
			jedis9.del(String.format("g%s:diamo_cost:p%s", groupId, pid)); // 大联盟与合伙人钻石消耗比例
			jedis9.del(String.format("g%s:valid_room:p%s", groupId, pid)); // 有效房间总金额
			jedis9.del(String.format("g%s:no_valid_room:p%s", groupId, pid)); // 托管房间总金额
			jedis9.del(String.format("g%s:round:p%s", groupId, pid)); // 总局数

			int hp_times = hpData.getInt("times");
			String config_json = config.toJson();
			String hpData_json = hpData.toJson();
			String p_key = GroupCache.genPlayKey(groupId, pid);

			Map<String, String> redis_map = payToRedis(groupId, pid, gameId, name, deskId, config_json, hpData_json, 
					hpOnOff, hp_times, reward, rewardType, rewardValueType, xipai_reward,
					xipai_rewardType, xipai_rewardValueType,robot_room);
			redis_map.put("opt", "1");

			jedis11.hmset(p_key, redis_map);
			jedis11.hincrBy(p_key, "cache_ver", 1);
			// Scoring the pid 10 + hpOnOff marks it active. It becomes 11 when hpOnOff is 1, which
			// is the score reward queries select, and 10 otherwise.
			jedis11.zadd(gp_key, 10 + hpOnOff, pid+"");

			// 群主联盟收益重新生成
			// 根据所有联盟有无数据确定该值
			Set<String> pids1 = jedis11.zrangeByScore(gp_key, 11, 11);
			pids1.remove(pid);

			String sql = String
					.format("SELECT uid FROM group_member where groupId =%s and partnerLev = 1",
							groupId);
			// Defaults are seeded only when the group has at least one first-level partner.
			ITArray arr = DataBase.use().executeQueryByTArray(sql);
			if (arr.size() > 0) {
				Jedis jedis10 = Redis.use("group1_db10").getJedis();
				try {
				// uid gets the pumpProportion of the first rewards_list entry as its score in the
				// new play's reward set.
				String qunzhu_reward_key = GroupCache.genRewardKey(groupId, pid);
				int qunzhu_reward = hpData.getTArray("rewards_list")
						.getTObject(0).getInt("pumpProportion");
				Double qunzhu_reward_double = Double.valueOf(qunzhu_reward);// 将整数转换为Double
				jedis10.zadd(qunzhu_reward_key, qunzhu_reward_double, uid + "");
				// 合伙人盟主活动
					for (int i = 0; i < arr.size(); i++) {
						ITObject obj = arr.getTObject(i);
						int tem_id = obj.getInt("uid");
						int sameValue = 0;
						int xipai_sameValue = 0;
						// A partner inherits a value only when all other active plays of the same
						// value type agree on it. A mismatch resets to 0 and ends the scan. A zero
						// value counts as unset, so values 0 then 30 give 30.
						for (String strPid : pids1) {
							int indexPid = Integer.parseInt(strPid);
							if (indexPid == pid) {
								continue;
							}
							GroupPlayBean gpb = GroupCache.getPlay(groupId,
									indexPid);
							if (gpb.rewardValueType == rewardValueType) {
								String p_reward_key = GroupCache.genRewardKey(groupId, indexPid);
								// 需要事先查一次
								Double tem = jedis10.zscore(p_reward_key,tem_id + "");
								int value = tem == null ? 0 : tem.intValue();
								if (sameValue == 0) {
									sameValue = value;
								} else if (sameValue != value) {
									sameValue = 0;
									break;
								}
							}
							if (gpb.xipai_rewardValueType == xipai_rewardValueType) {
								String p_reward_key = GroupCache.genXiPaiRewardKey(groupId, indexPid);
								// 需要事先查一次
								Double tem = jedis10.zscore(p_reward_key,tem_id + "");
								int value = tem == null ? 0 : tem.intValue();
								if (xipai_sameValue == 0) {
									xipai_sameValue = value;
								} else if (xipai_sameValue != value) {
									xipai_sameValue = 0;
									break;
								}
							}
						}
						String p_reward_key = GroupCache.genRewardKey(groupId,pid);
						// The inherited reward is stored as value*1000/maxPlayers with integer
						// division; for example, 30 with 4 players gives 7500.
						jedis10.zadd(p_reward_key, (sameValue*1000)/maxPlayers,tem_id + "");
						
						String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId, pid);
						jedis10.zadd(p_xipai_reward_key, xipai_sameValue,tem_id + "");
					}
				} finally {
					jedis10.close();
				}
			}
			// 创建消息
			GroupPublisherService.addPlayEvt(groupId, pid);

			ITObject obj = TObject.newInstance();
			obj.putInt("pid", pid);
			obj.putInt("gameType", gameType);
			obj.putInt("maxPlayers", maxPlayers);
			obj.putInt("maxRound", maxRound);
			return obj;
		} finally {
			// If the lock was created it is released with unlock(); otherwise jedis11 is closed
			// directly.
			if (lock != null) {
				lock.unlock();
			} else {
				jedis11.close();
			}
			jedis9.close();
		}
	}

	/**
	 * 读取玩法选项对应的最大局数
	 * 
	 * @param gameId
	 * @param opt
	 * @throws Exception
	 */
	public static final int getMaxRound(int gameId, int opt) throws Exception {
		// Reads field opt{opt} of the db1 hash game:{gameId}; for example, gameId 3 and opt 2 read
		// opt2 of game:3. parseInt throws when the field is absent, so every option in use must be
		// listed there.
		int maxRound = 0;
		Jedis jedis1 = Redis.use("group1_db1").getJedis();
		try {
			String keyStr = "game:" + gameId;
			String optStr = "opt" + opt;
			String val = jedis1.hget(keyStr, optStr);
			maxRound = Integer.parseInt(val);
		} finally {
			jedis1.close();
		}
		return maxRound;
	}

	/**
	 * 删除玩法
	 * 
	 * @param groupId
	 * @param pid
	 * @throws Exception
	 */
	public static final int delPlay(int groupId, int pid) throws Exception {
		// Deletes play pid. Rooms that no longer exist are pruned, and a live room that fails
		// checkFakeRoom stops the call with 1029. The play's reward sets and db9 counters are then
		// removed, the hash is marked opt 2, and the pid returns to the free pool. Returns 0 on
		// success.
		log.info("delPlay pid:" + pid);
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		// 该玩法下房间的分数区间
		int min_value = pid * 10000 + 1000;
		// For example, pid 12 covers room scores 121000 to 129999.
		int max_value = pid * 10000 + 9999;
		String grooms_key = GroupCache.genRoomsKey(groupId);
		Set<String> rooms = jedis11.zrevrangeByScore(grooms_key, max_value, min_value);
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try {
			for (String room : rooms) {
				// A room that still exists and passes checkFakeRoom is removed from the group's
				// room set as well.
				boolean check = GroupRoomService.checkRoom(room, jedis0);
				if (!check) {
					jedis11.zrem(grooms_key, room);
					continue;
				}
				check = GroupRoomService.checkFakeRoom(room, jedis0);
				if (!check) {
					jedis11.close();
					return 1029;
				}
				jedis11.zrem(grooms_key, room);
			}
		} finally {
			jedis0.close();
		}

		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			String p_reward_key = GroupCache.genRewardKey(groupId, pid);
			String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId, pid);
			// Both reward sets of the play are deleted.
			jedis10.del(p_reward_key);
			jedis10.del(p_xipai_reward_key);
		} finally {
			jedis10.close();
		}

		String gp_key = GroupCache.genPidsKey(groupId);
		String p_key = GroupCache.genPlayKey(groupId, pid);
		RedisLock lock = new RedisLock(gp_key, jedis11);
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		try {
			lock.lock();
			jedis9.del(String.format("g%s:diamo_cost:p%s", groupId, pid));
			jedis9.del(String.format("g%s:valid_room:p%s", groupId, pid));
			jedis9.del(String.format("g%s:no_valid_room:p%s", groupId, pid));
			jedis9.del(String.format("g%s:round:p%s", groupId, pid));
			// opt 2 marks the play deleted. Scoring the pid with the current second, which is far
			// above 20, lets addPlay hand it out again.
			jedis11.hset(p_key, "opt", "2");
			jedis11.hincrBy(p_key, "cache_ver", 1);
			long time = System.currentTimeMillis() / 1000;
			jedis11.zadd(gp_key, time, pid + "");
			GroupPublisherService.delPlayEvt(groupId, pid);
		} finally {
			lock.unlock();
			jedis9.close();
		}
		return 0;
	}

	/**
	 * 更新玩法
	 * 
	 * @throws Exception
	 */
	public static final ITObject updatePlay(int groupId, int pid, int gameId,
			String name, int deskId, ITObject config, ITObject hpData, int hpOnOff)
			throws Exception {
		// Rewrites an existing play's hash in place under a lock on the play key and publishes the
		// update. Returns the updated config.
		log.info("updatePlay pid:" + pid + " gameId:" + gameId + " name:" + name
				+ " config:" + config + " hpData:" + hpData + " hpOnOff:" + hpOnOff);
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		// 该玩法下房间的分数区间
		int min_value = pid * 10000 + 1000;
		int max_value = pid * 10000 + 9999;
		String grooms_key = GroupCache.genRoomsKey(groupId);
		Set<String> rooms = jedis11.zrevrangeByScore(grooms_key, max_value, min_value);
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try {
			for (String room : rooms) {
				boolean check = GroupRoomService.checkRoom(room, jedis0);
				// Rooms that no longer exist are pruned; live rooms do not stop the update.
				if (!check) {
					jedis11.zrem(grooms_key, room);
				}
			}
		} finally {
			jedis0.close();
		}

		String p_key = GroupCache.genPlayKey(groupId, pid);
		RedisLock lock = new RedisLock(p_key, jedis11);
		try {
			lock.lock();
			GameBean gb = GameCache.getGame(gameId);
			int maxPlayers = gb.maxPlayers;
			if (config.containsKey("maxPlayers")) {
				maxPlayers = config.getInt("maxPlayers");
			}
			config.putInt("maxPlayers", maxPlayers);
			config.putInt("pid", pid);
			int rewardType = hpData.getInt("rewards_type");
			int rewardValueType = hpData.getInt("rewardValueType");

			// Missing xipai fields default to 0 here, not to addPlay's defaults of 1, 1 and
			// 1000000.
			int xipai_rewardType = 0;// 设置默认值
			if (hpData.containsKey("xipai_rewardType")) {
				xipai_rewardType = hpData.getInt("xipai_rewardType");
			}
			int xipai_rewardValueType = 0;// 设置默认值
			if (hpData.containsKey("xipai_rewardValueType")) {
				xipai_rewardValueType = hpData.getInt("xipai_rewardValueType");
			}

			int reward = hpData.getInt("rewards_val");

			int xipai_reward = 0;// 设置默认值
			if (hpData.containsKey("xipai_rewards_val")) {
				xipai_reward = hpData.getInt("xipai_rewards_val");
			}

			int robot_room = 0;// 设置默认值
			if (hpData.containsKey("robot_room")) {
				robot_room = hpData.getInt("robot_room");
			}

			hpData.remove("rewards_type");
			hpData.remove("rewards_val");
			hpData.remove("xipai_rewards_val");
			hpData.remove("rewardValueType");
			hpData.remove("xipai_rewardType");
			hpData.remove("xipai_rewardValueType");

			int hp_times = hpData.getInt("times");
			int opt = config.getInt("opt");
			int maxRound = getMaxRound(gameId, opt);
			hpData.putInt("maxRound", maxRound);
			// maxRound is written into both hpData and config.
			config.putInt("maxRound", maxRound);
			String config_json = config.toJson();
			String hpData_json = hpData.toJson();

			Map<String, String> redis_map = payToRedis(groupId, pid, gameId, name, deskId, config_json, hpData_json,
					hpOnOff, hp_times, reward, rewardType, rewardValueType, xipai_reward,
					xipai_rewardType, xipai_rewardValueType, robot_room);
			jedis11.hmset(p_key, redis_map);
			jedis11.hincrBy(p_key, "cache_ver", 1);
			String gp_key = GroupCache.genPidsKey(groupId);
			// Re-scoring by hpOnOff moves the play between the 10 and 11 groups.
			jedis11.zadd(gp_key, 10 + hpOnOff, pid + "");
			GroupPublisherService.updatePlayEvt(groupId, pid);
		} finally {
			lock.unlock();
		}
		return config;
	}

	/**
	 * 分配成员
	 * 
	 * @param groupId
	 * @param parId
	 * @param tagId
	 * @throws Exception
	 */
	public static final void distributeMember(int groupId, int parId, int tagId)
			throws Exception {
		// Gives a parentless plain member tagId the partner parId as its parent. Refusals: 1024
		// when parId is not a partner, 1002 when tagId is not active, 1010 for lev 1 or 2, 1023
		// when tagId is a partner, and 1003 when it already has a parent.
		String tag_key = GroupMemberCache.genKey(groupId, tagId);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		RedisLock lock = null;
		RedisLock lock1 = null;
		try {
			lock = new RedisLock(tag_key, jedis10);
			lock.lock();
			String par_key = GroupMemberCache.genKey(groupId, parId);
			lock1 = new RedisLock(par_key, jedis10);
			lock1.lock();

			// 标记者身份确认
			int par_partner = Integer.parseInt(jedis10.hget(par_key,
					"partnerLev"));
			// parId must be a partner; parseInt throws when its hash lacks partnerLev.
			if (par_partner == 0) {
				throw new WebException(1024);
			}

			String member_opt = jedis10.hget(tag_key, "opt");

			if (!StringUtil.isNotEmpty(member_opt) || !member_opt.equals("1")) {
				throw new WebException(1002);
			}

			// 被标记者身份确定
			int member_lev = Integer.parseInt(jedis10.hget(tag_key, "lev"));
			if (member_lev < 3) {
				throw new WebException(1010);
			}
			int member_partner = Integer.parseInt(jedis10.hget(tag_key,
					"partnerLev"));
			if (member_partner > 0) {
				throw new WebException(1023);
			}

			int member_parentId = Integer.parseInt(jedis10.hget(tag_key,
					"parentId"));
			if (member_parentId > 0) {
				throw new WebException(1003);
			}
			String sql = String
					.format("update group_member set parentId = %s WHERE uid = %s and groupId = %s",
							parId, tagId, groupId);
			Utility.evtdb(groupId, 1, sql);
			// Only parentId changes. tagId's partnerLev stays 0 and no parent lists are touched.
			jedis10.hset(tag_key, "parentId", parId + "");
			BaseCache.updateCacheVer(jedis10, tag_key);
		} finally {
			if (lock != null) {
				// The locks are released in the order they were taken, the first with
				// unlock(false) and the second with unlock().
				lock.unlock(false);
			}
			if (lock1 != null) {
				lock1.unlock();
			}
		}
	}

	/**
	 * 查询合伙人信息
	 * 
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param limit
	 * @param num
	 * @throws Exception
	 */
	public static final ITObject getPartnerInfos(int groupId, int uid,
			int tagId, int limit, int num, int simpleAll, boolean diff)
			throws Exception {
		// Lists partners from tagId's point of view. When tagId is lev 1 or 2, it lists every
		// first-level partner of the group. Otherwise it lists tagId's direct children, partners
		// only unless diff is true. A lev 3 or higher caller must be in tagId's parent list.
		Jedis jedis10_1 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean == null) {
				throw new WebException(1002);
			}
			if (uid_bean.lev >= 3) {
				List<Integer> par_list = Utility.getMemberParents(jedis10_1, groupId, tagId, true);
				if (par_list == null || !par_list.contains(uid)) {
					throw new WebException(1014);
				}
			}
		} finally {
			jedis10_1.close();
		}
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		String strLev = Redis.use("group1_db10").hget(gm_key, "lev");
		boolean mgr = StringUtil.isNotEmpty(strLev)
				&& Integer.parseInt(strLev) < 3;
		ITArray list = null;
		String limitSql = "";
		String paramSql = "";
		// simpleAll 0 pages with limit and num and adds hp, lev, partnerLev, autoscore and a count
		// of direct children. Any other value returns uid only, without paging.
		if (simpleAll == 0) {
			limitSql = String.format("limit %s,%s", limit, num);
			paramSql = String
					.format("SELECT A.uid,A.hp,A.lev,A.partnerLev, A.autoscore,(SELECT COUNT(uid) FROM group_member B where B.groupId = %s AND B.parentId = A.uid) AS total",
							groupId);
		} else {
			paramSql = "SELECT A.uid";
		}
		if (mgr) {
			String sql = String
					.format("%s FROM group_member AS A where A.groupId= %s and A.partnerLev=1 %s",
							paramSql, groupId, limitSql);
			list = DataBase.use().executeQueryByTArray(sql);
		} else {
			if (diff) {
				String sql = String
						.format("%s FROM group_member AS A where A.groupId= %s and A.parentId=%s %s",
								paramSql, groupId, tagId, limitSql);
				list = DataBase.use().executeQueryByTArray(sql);
			} else {
				String sql = String
						.format("%s FROM group_member AS A where A.groupId= %s and A.parentId=%s AND partnerLev >0 %s",
								paramSql, groupId, tagId, limitSql);
				list = DataBase.use().executeQueryByTArray(sql);
			}
		}
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			for (int i = 0; i < list.size(); i++) {
				ITObject obj = list.getTObject(i);
				int tagUid = obj.getInt("uid");
				AccountBean acc = AccountCache.getAccount(tagUid);
				// nick is added to every row; portrait and score only in the full form.
				obj.putString("nick", acc.nick);
				if (simpleAll == 0) {
					obj.putString("portrait", acc.portrait);
					GroupMemberBean gmb = GroupCache
							.getMember(groupId, acc.id);
					int score = 0;
					if (gmb != null) {
						score = gmb.score;
					}
					obj.putInt("score", score);
				}
			}
		} finally {
			jedis10.close();
		}

		ITObject obj1 = TObject.newInstance();
		obj1.putTArray("members", list);
		obj1.putInt("limit", limit);
		return obj1;
	}

	/**
	 * 查询合伙人信息2
	 *
	 * @throws Exception
	 */
	public static final ITObject queryPartnerInfos(int groupId, int uid,
			int qid, String tagName) throws Exception {
		// Searches within uid's partner scope by exact qid, by a nickname fragment, or both.
		// Nickname hits are appended after the qid row.
		String gm_key = GroupMemberCache.genKey(groupId, uid);
		String strLev = Redis.use("group1_db10").hget(gm_key, "lev");

		boolean mgr = StringUtil.isNotEmpty(strLev)
				&& Integer.parseInt(strLev) < 3;
		ITArray list = null;

		String partnerParents;
		// Managers search all first-level partners; others search only their direct children.
		if (mgr) {
			partnerParents = "and A.partnerLev=1";
		} else {
			partnerParents = String.format("and A.parentId=%s", uid);
		}

		String paramSql = String
				.format("SELECT A.uid,A.hp,A.partnerLev,(SELECT COUNT(uid) FROM group_member B where B.groupId = %s AND B.parentId = A.uid) AS total",
						groupId);
		String qid_sql = "";
		if (qid > 0) {
			qid_sql = "AND A.uid=" + qid;
			String sql = String.format(
					"%s FROM group_member AS A where A.groupId= %s %s %s",
					paramSql, groupId, qid_sql, partnerParents);
			list = DataBase.use().executeQueryByTArray(sql);
		}

		if (StringUtil.isNotEmpty(tagName)) {
			// 转义昵称中的反斜杠和单引号，防止拼接SQL被注入
			String safeTagName = tagName.replace("\\", "\\\\").replace("'", "''");
			// The like pattern becomes '%fragment%', so tagName ab matches any nick containing ab.
			// The WHERE on A.groupId drops accounts without a member row, so only group members
			// remain.
			String sql = String
					.format("%s FROM group_member AS A right join account as B on A.uid = B.id and B.nick like '%%%s%%' where A.groupId= %s %s",
							paramSql, safeTagName, groupId, partnerParents);
			ITArray tempL = DataBase.use().executeQueryByTArray(sql);
			if (tempL != null && tempL.size() > 0) {
				if (list != null) {
					for (int k = 0; k < tempL.size(); k++) {
						ITObject mo = tempL.getTObject(k);
						// When qid was given, nickname hits for the same uid are dropped so the
						// member appears once.
						if (qid <= 0 || (qid > 0 && qid != mo.getInt("uid"))) {
							list.addTObject(mo);
						}
					}
				} else {
					list = tempL;
				}
			}
		}

		ITObject obj1 = TObject.newInstance();
		if (list != null) {
			Jedis jedis10 = Redis.use("group1_db10").getJedis();
			try {
				for (int i = 0; i < list.size(); i++) {
					ITObject obj = list.getTObject(i);
					int tagUid = obj.getInt("uid");
					AccountBean acc = AccountCache.getAccount(tagUid);
					obj.putString("nick", acc.nick);
					obj.putString("portrait", acc.portrait);
				}
			} finally {
				jedis10.close();
			}
			obj1.putTArray("members", list);
		}
		return obj1;
	}


	/**
	 * 	获取合伙人成员列表
	 * @param groupId
	 * @param uid
	 * @param limit
	 * @param num
	 * @param qid
	 * @return
	 * @throws Exception
	 */
	public final static ITObject getPartnerMemebers(int groupId, int uid, int limit, int num, int qid) throws Exception{
		// Lists uid's direct children, or uid alone when qid equals uid. Each row gets nick,
		// portrait, a db10 round count and an online flag.
		ITArray list = null;
		// self is true only for a positive qid equal to the caller. In that case the caller's own
		// row is returned with partnerLev 1 and no query runs.
		boolean self = qid > 0 && qid == uid;
		if(self){
			list = TArray.newInstance();
			ITObject obj = TObject.newInstance();
			obj.putInt("uid", uid);
			obj.putInt("partnerLev", 1);
			list.addTObject(obj);
		}
		//查询下级成员
		if(qid == 0 || !self){
			String qid_sql = "";
			if(qid > 0){
				qid_sql = "AND uid="+qid;
			}
			// limit is the row offset and num the row count. qid 0 lists all direct children, and
			// another positive qid narrows the result to that one uid.
			String sql = String.format("SELECT uid,partnerLev,join_time FROM group_member WHERE groupId=%s AND parentId=%s %s limit %s,%s", 
					groupId, uid, qid_sql, limit, num);
			ITArray arr = DataBase.use().executeQueryByTArray(sql);
			if(list != null){
				for(int i=0;i<arr.size();i++){
					list.addTObject(arr.getTObject(i));
				}
			}else{
				list = arr;
			}
		}

		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			for(int i=0;i<list.size();i++){
				ITObject obj = list.getTObject(i);
				AccountBean acc = AccountCache.getAccount(obj.getInt("uid"));
				
				obj.putString("nick", acc.nick);
				obj.putString("portrait", acc.portrait);

				// This is the per-member round counter in db10. A missing value counts as 0.
				String gmr = String.format("g{%s}:m%s:round_log", groupId, obj.getInt("uid"));
				String val = jedis10.get(gmr);
				int value = 0;
				if(StringUtil.isNotEmpty(val)){
					value = Integer.parseInt(val);
				}
				obj.putInt("round", value);

				 
				// online is 1 whenever GroupCache returns a member bean for this uid, otherwise 0.
				GroupMemberBean gmb = GroupCache.getMember(groupId, acc.id);
				if(gmb != null){
					obj.putInt("online", 1);
				}else{  
					obj.putInt("online", 0);
				}
			}
		} finally {
			jedis10.close();
		}
		
		ITObject obj = TObject.newInstance();
		obj.putTArray("members", list);
		obj.putInt("limit", limit);
		return obj;
	}

	/**
	 * 设置权限
	 * @param groupId
	 * @param tag
	 * @param permission
	 * @throws Exception
	 */
	public static void setMgrPermission(int groupId, int tag, int permission) throws Exception {
		// Stores a new permission mask on an active lev 2 member, under that member's lock. The
		// mask is stored as given, with no check against the five defined bits.
		log.info("setMgrPermission tag:"+tag+ " permission:"+permission);
        
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        String gm_key = GroupMemberCache.genKey(groupId,tag);
        RedisLock lock = new RedisLock(gm_key, jedis10);
        try {
        	lock.lock();
        	
        	// hmget returns values in field order: index 0 is opt, index 1 is lev.
        	List<String> _list =  jedis10.hmget(gm_key,"opt","lev");
        	String opt1 = _list.get(0);
    		//检查status标记是否是审核中
    		if(StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1)
    			throw new WebException(1002);
    		
    		// Only members with lev 2 can be given a permission value. A missing lev makes
    		// parseInt throw.
    		int _lev = Integer.parseInt(_list.get(1));
    		//检查成员身份
    		if(_lev != 2)
    			throw new WebException(1008);
    		
    		jedis10.hset(gm_key, "permission", permission+"");
    		BaseCache.updateCacheVer(jedis10, gm_key);
        }finally {
			lock.unlock();
		}
	}

	/**
	 * 封禁名单列表
	 * @param groupId
	 * @param uid
	 * @param tag
	 * @return
	 * @throws Exception
	 */
	public static ITArray getBanDeskList(int groupId, int uid, int tag) throws Exception {
        // Lists the members tag has blocked, from the db11 set ban{groupId}:{tag}, pruning stale
        // ids along the way. A lev 2 caller needs PERMISSION_BAN_DESKMATE.
        Jedis jedis10 = Redis.use("group1_db10").getJedis();
        String mng_key = GroupMemberCache.genKey(groupId,uid);
        RedisLock lock1 = new RedisLock(mng_key, jedis10);
        boolean allowed = false;
        try {
        	lock1.lock();
        	int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
        	if(mgn_lev == 2){
        		String permission = jedis10.hget(mng_key, "permission");
        		// A lev 2 member needs bit 4 (value 16) of permission to manage ban lists. Other
        		// levels skip this check.
        		if(StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & PERMISSION_BAN_DESKMATE)==0)
            		throw new WebException(1014);
        	}
        	allowed = true;
        }finally {
			// The manager lock covers only the permission check, not the ban set reads below. A
			// refusal also gives the connection back.
			lock1.unlock(!allowed);
		}

		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		// The braces form a Redis Cluster hash tag, so every ban key of one group maps to the same
		// slot.
		String ban_key = "ban{" + groupId + "}:"+tag;

		try{
			Set<String> sets = jedis11.smembers(ban_key);
			ITArray arr = TArray.newInstance();

			// Stale ids are pruned while listing. An id is removed when its account is gone or its
			// opt is not 1.
			for(String id : sets){
				ITObject obj = TObject.newInstance();

				int _id = Integer.parseInt(id);

				AccountBean acc = AccountCache.getAccount(_id);
				//返回的列表，账号不存在将删除相应的记录
				if(acc == null){
					jedis11.srem(ban_key, id);
					continue;
				}

				String key = GroupMemberCache.genKey(groupId, acc.id);
				String opt = jedis10.hget(key, "opt");
	    		//检查status标记是否是审核中
	    		if(!StringUtil.isEmpty(opt) && Integer.parseInt(opt) == 1){
	    			obj.putInt("uid", _id);
	    			obj.putString("nick", acc.nick);
	    			obj.putString("portrait", acc.portrait);
	    			arr.addTObject(obj);
	    		}else{
	    			//如果非组员，则删除相关记录
	    			jedis11.srem(ban_key, id);
	    		}
			}

			return arr;
		}finally{
			jedis11.close();
			jedis10.close();
		}
	}

	/**
	 * 设置封禁名单
	 * @param groupId
	 * @param uid
	 * @param tag
	 * @param ban_list
	 * @param del_list
	 * @throws Exception
	 */
	public static void setBanDesk(int groupId, int uid, int tag, ITArray ban_list, ITArray del_list)
			throws Exception {
		// Rebuilds tag's block set from the first 20 ids of ban_list and keeps the reverse set of
		// each id in step. tag is also removed from the reverse sets of the ids in del_list. A lev
		// 2 caller needs PERMISSION_BAN_DESKMATE.
		log.info("setBanDesk uid:"+uid+" tag:"+tag+ " ban_list:"+ban_list+" del_list:"+del_list);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		String mng_key = GroupMemberCache.genKey(groupId, uid);
		RedisLock lock1 = new RedisLock(mng_key, jedis10);
		boolean allowed = false;
		try {
			lock1.lock();
			int mgn_lev = Integer.parseInt(jedis10.hget(mng_key, "lev"));
			if (mgn_lev == 2) {
				String permission = jedis10.hget(mng_key, "permission");
				if (StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & PERMISSION_BAN_DESKMATE) == 0)
					throw new WebException(1014);
			}
			allowed = true;
		} finally {
			// a refusal also gives the connection back
			lock1.unlock(!allowed);
		}

		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		String ban_key = "ban{" + groupId + "}:" + tag;
		
		// This lock name has no braces and covers all ban-list writes of the group.
		RedisLock lock = new RedisLock("ban_desk"+groupId, jedis11);
		try {
			lock.lock();
			
			String tag_str = tag+"";
			//使用pipeline合并提交Redis命令
			Pipeline pipeline = jedis11.pipelined();
			// tag's own set is rebuilt from scratch. Each ban is kept in both directions:
			// ban{g}:tag holds id, and ban{g}:id holds tag.
			pipeline.del(ban_key);
			//删除已禁的成员
			if( del_list.size() > 0 ){
				for (int i = 0; i < del_list.size(); i++) {
					int _id = del_list.getInt(i);
					// Id 0 and tag itself are never treated as ban entries.
					if(_id == 0 || _id == tag)
						continue;
					
					String key = "ban{"+groupId+"}:"+_id;
					// Each deleted id's reverse set loses tag. These commands are queued and sent
					// at sync.
					pipeline.srem(key, tag_str);
				}
			}

			// A list holding only 0 stops here without adding any ban, once the queued deletes are
			// sent.
			if( ban_list.size() == 1 && ban_list.getInt(0)==0) {
				pipeline.sync();
				return;
			}
			
			// At most the first 20 ids are used. With 25 ids, the last 5 are ignored.
			int size = Math.min(ban_list.size(), 20);
			for (int i = 0; i < size ; i++) {
				int _id = ban_list.getInt(i);
				
				if(_id == 0 || _id == tag)
					continue;
				
				String key = GroupMemberCache.genKey(groupId, _id);
				// This read goes straight to db10, not through the pipeline, so it returns
				// immediately.
				String opt = jedis10.hget(key, "opt");
				
				// Ids that are not active members are skipped.
				if(StringUtil.isEmpty(opt) || Integer.parseInt(opt) != 1)
					continue;

				//建立ban_key
				String _bkey = "ban{"+groupId+"}:"+_id;
				pipeline.sadd(ban_key, _id+"");
				//建立相应被功能对象列表
				pipeline.sadd(_bkey, tag_str);
				
			}
			//同步写入的数据
			pipeline.sync();
			
		} finally {
			lock.unlock();
			jedis10.close();
		}
	}



	/**
	 * 移动合伙人
	 * 
	 * @param groupId
	 * @param uid
	 * @param tag
	 * @throws Exception
	 */
	public final static ITObject movePartner(int groupId,int uid,int tag) throws Exception{
		// Re-parents tag and its subtree under uid. It resets queueids, clears the moved members'
		// play reward entries, moves them between ancestors' par lists and shifts partnerLev so
		// tag sits one level below uid. Returns the new parent and partner level; refuses with 1
		// for self, a current parent or a descendant target.
		log.info("movePartner uid:"+uid+" tag:"+tag);
		if(uid == tag)
			throw new WebException(1);

		String group_key = GroupCache.genKey(groupId);

		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		RedisLock lock = new RedisLock(group_key, jedis11);
		RedisLock lock1 = null,lock2=null;
		String gm_key=GroupMemberCache.genKey(groupId, tag);
		try{
			lock.lock();
			// The group is flagged stop=1 for the whole move. The finally block resets it to 0 and
			// bumps the cache version even when the move throws.
			jedis11.hset(group_key, "stop", "1");
			BaseCache.updateCacheVer(jedis11, group_key);
			
			String tag_key = GroupMemberCache.genKey(groupId, tag);
			String mng_key = GroupMemberCache.genKey(groupId, uid);
			lock1 = new RedisLock(mng_key, jedis10);
			lock2 = new RedisLock(tag_key, jedis10);
			// Locks are taken in a fixed order: group, then manager, then the member being moved.
			lock1.lock();
			lock2.lock();
			
			GroupMemberBean tag_bean = GroupCache.getMember(groupId, tag);  //要移动的成员
			// 检查成员身份
			if (tag_bean == null)
				throw new WebException(1002);
			
			GroupMemberBean mng_bean = GroupCache.getMember(groupId,uid);   //伞下操作者 
			if(mng_bean == null)throw new WebException(1002);
			
			int mgn_lev = mng_bean.lev;
			int mgn_partner = mng_bean.partnerLev;
			
			int member_partner = tag_bean.partnerLev;
			int member_parentId = tag_bean.parentId;
			// Moving a member under its current parent is refused with 1.
			if(member_parentId == uid)
				throw new WebException(1);
			// 不能移到自己的下级之下
			List<Integer> mng_parents = Utility.getMemberParents(jedis10, groupId, uid, false);
			// The list getMemberParents returns for uid must not contain tag, so tag cannot be
			// moved under its own descendant.
			if(mng_parents != null && mng_parents.contains(tag))
				throw new WebException(1);
			
			//重新调整合伙人关系
			List<Integer> child_list = Utility.getChildParentList(groupId, tag, true);   //要移动的成员的所有合伙人


			// child_list, built just above, drives the reward clearing, the par list removals and
			// additions, and the partnerLev shift.
			log.info("movePartner uid:"+uid+" tag:"+tag+"queueid:"+mng_bean.queueid);
			// tag takes the manager's queueid before the rest of the subtree does.
			jedis10.hset(tag_bean.redis_key, "queueid", mng_bean.queueid+"");
			BaseCache.updateCacheVer(jedis10, GroupMemberCache.genKey(groupId, tag));

			String opt1 = jedis10.hget(gm_key, "opt");
			//检查status标记是否是审核中
			if(StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1)
				throw new WebException(1002);
			
			boolean isPartner = false;
			GroupMemberBean gmb= GroupCache.getMember(groupId, tag);
			if(gmb.partnerLev>0 ){
				isPartner=true;
			}
			
			if (isPartner) {//更新合伙人队列值以更新好权限
				// 更新该成员队列值
				HashSet<Integer> hashSet = new HashSet<Integer>();
				hashSet.add(tag);
				ArrayList<Integer> arrayList = new ArrayList<Integer>();
				arrayList.add(tag);

				gm_key=GroupMemberCache.genKey(groupId, tag);
				BaseCache.updateCacheVer(jedis10, gm_key);
				// This walk goes level by level. hashSet starts with tag, so tag's own queueid,
				// written above, is not written again. Every other member reached gets the
				// manager's queueid once.
				while (!arrayList.isEmpty()) {
					ArrayList<Integer> arrayListTemp = new ArrayList<Integer>();
					arrayListTemp.addAll(arrayList);
					arrayList.clear();
					for (int i = 0; i < arrayListTemp.size(); i++) {
						int tmpTagId = arrayListTemp.get(i);

						String child_list2 = Utility.getChildParentSql(groupId, tmpTagId,true);// 要移动的成员的所有合伙人

						// The result includes tmpTagId itself, but it is already in hashSet and is
						// skipped.
						String sql = String.format("select uid from group_member where groupId = %s and (parentId in(%s) or uid = %s)", groupId,child_list2,tmpTagId);
						ITArray tmplist = DataBase.use().executeQueryByTArray(sql);
						if (tmplist.size() > 0) {
							for (int j = 0; j < tmplist.size(); j++) {
								ITObject tem = tmplist.getTObject(j);
								int childId = tem.getInt("uid");
								if (!hashSet.contains(childId)) {
									gm_key = GroupMemberCache.genKey(groupId, childId);
									jedis10.hset(gm_key, "queueid", mng_bean.queueid + "");
									BaseCache.updateCacheVer(jedis10, gm_key);
									
									hashSet.add(childId);
									arrayList.add(childId);
								}
							}
						}
					}
				}
			}else{//非合伙人,更新成员队列值
				jedis10.hset(gm_key, "queueid", mng_bean.queueid+"");
				BaseCache.updateCacheVer(jedis10, gm_key);
			}
			
			
			//重新赋值合伙人,(以前的父辈所有的被移动成员,删除)
			List<Integer> tag_par_list = Utility.getMemberParents(jedis10, groupId, tag, false);
			List<Integer> mng_par_list = null;
			// Entries are added to the manager's parents' lists only when the manager's lev is 3.
			if(mgn_lev == 3){  //自己用户,(自己的父辈所有的被移动成员,增加)
				//最终用户重新添加列表
				mng_par_list = Utility.getMemberParents(jedis10, groupId, uid, true);
			}			
			
			// All Redis changes below are queued on one pipeline and sent together by sync.
			Pipeline pipeline = jedis10.pipelined();
			//清除被移动成员在各玩法奖励中的记录
			String gp_key = GroupCache.genPidsKey(groupId);
			// Only pids scored from 10 to 11 in the group pid set have their reward entries
			// cleared.
			Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 10,11);
			for(String pid : pids)
			{
				 String p_reward_key = GroupCache.genRewardKey(groupId, Integer.parseInt(pid));
				 for(Integer child:child_list){
					 pipeline.zrem(p_reward_key, child.toString());
				 }
				 
				 //清除洗牌奖励
				 String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId, Integer.parseInt(pid));
				 for(Integer child:child_list){
					 pipeline.zrem(p_xipai_reward_key, child.toString());
				 }
			}
			
			if(tag_par_list != null){
				for(Integer par : tag_par_list){
					String list_key = GroupCache.genParListKey(groupId, par);
					for(Integer child:child_list){
						pipeline.srem(list_key, child.toString());
					}
				}
			}
			//父ID改变
			pipeline.hset(tag_key, "parentId", uid+"");
			// Inside the pipeline, the cache version is bumped with hincrBy instead of
			// BaseCache.updateCacheVer.
			pipeline.hincrBy(tag_key, "cache_ver", 1);
			
			// The member is placed one level below the manager, and the whole moved subtree shifts
			// by the same amount. For example, a manager at partnerLev 2 and a member at 1 gives
			// diff 2, so the member becomes 3 and each entry in child_list also gains 2.
			int diff = mgn_partner+1 - member_partner;
			if(diff != 0){
				for(Integer child:child_list){
					String key = GroupMemberCache.genKey(groupId, child);
					pipeline.hincrBy(key, "partnerLev", diff);
					pipeline.hincrBy(key, "cache_ver", 1);
				}
			}
			
			if(mgn_lev == 3){  //自己用户
				for(Integer par : mng_par_list){
					String list_key = GroupCache.genParListKey(groupId, par);
					for(Integer child:child_list){
						pipeline.sadd(list_key, child.toString());
					}
				}
			}
			
			//同步写入的数据
			pipeline.sync();
			
			//修改数据库中group_member内的信息
			String sql = String.format("update group_member set parentId=%s where uid=%s and groupId=%s", uid,tag,groupId);
			// The database is updated only after the Redis pipeline has been synced.
			Utility.evtdb(groupId, 1, sql);
			
			if(diff != 0){
				String child_ids = "";
				int len = child_list.size();
				for(int i=0;i<len;i++){
					Integer child = child_list.get(i);
					// This builds a comma list, e.g. [5,8,9] becomes "5,8,9".
					child_ids = child_ids+child+(i < len-1? ",":"");
				}
				sql = String.format("update group_member set partnerLev=partnerLev+%s where uid in(%s) and groupId=%s", diff,child_ids, groupId);
				Utility.evtdb(groupId, 1, sql);
			}

			ITObject resData= TObject.newInstance();
			resData.putInt("parentId", uid);
			// This value always equals the manager's partnerLev plus 1.
			resData.putInt("partnerLev", member_partner+diff);
			
			return resData;
		}finally{
			jedis11.hset(group_key, "stop", "0");
			BaseCache.updateCacheVer(jedis11, group_key);
			
			lock.unlock();
			if (lock1 != null) lock1.unlock(false);
			if (lock2 != null) lock2.unlock(); else jedis10.close();
		}
	}
	

	/**
	 * 邮件列表获取
	 * 
	 * @param groupId
	 * @param uid
	 * @param limit
	 * @param num
	 * @return
	 */
	public static ITArray getMailList(int groupId, int uid, int limit, int num) {
		// Returns uid's mail from the last ten days and marks it as read in the group's tip set.
		String mail_key = GroupCache.genMailKey(groupId, uid);

		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		try {
			int time = (int) (System.currentTimeMillis() / 1000);
			// 3600*24*10 = 864000 seconds, so mail older than ten days is dropped before reading.
			int s_time = time - 3600 * 24 * 10;
			jedis10.zremrangeByScore(mail_key, 0, s_time);
			// Mail is returned newest first, skipping limit entries and taking num.
			Set<String> sets = jedis10.zrevrangeByScore(mail_key, time, s_time, limit, num);
			ITArray arr = TArray.newInstance();
			for (String str : sets) {
				arr.addString(str);
			}

			// Score 0 marks uid's mail as read; updateMemberHp sets 1 when new mail arrives.
			String mail_tip_key = GroupCache.genMailTipKey(groupId);
			// 更新已读标志
			jedis10.zadd(mail_tip_key, 0, uid + "");

			return arr;
		} finally {
			jedis10.close();
		}
	}

	/**
	 * 所有邮件删除
	 * 
	 * @param groupId
	 * @param uid
	 */
	public static void delMailAll(int groupId, int uid) {
		String mail_key = GroupCache.genMailKey(groupId, uid);

		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			// All mail is deleted, and the tip is cleared the same way as in getMailList.
			jedis10.del(mail_key);

			String mail_tip_key = GroupCache.genMailTipKey(groupId);
			// 更新已读标志
			jedis10.zadd(mail_tip_key, 0, uid + "");
		} finally {
			jedis10.close();
		}
	}
	
	
	/**
	 * 设置合伙人自摸底分
	 * @param groupId
	 * @param uid
	 * @param tagId
	 * @param score
	 */
	public final static int  setPartenerAutoScore(int groupId,int uid,int tagId,int score ){
		
		// Stores autoscore, scaled by 1000, on an active member. Returns 1 on success and 0 on any
		// failure, since the catch turns every exception into 0, including the permission
		// refusals. A lev 2 caller needs bit 8; a lev 3 or higher caller acting on someone else
		// must be an ancestor.
		log.info("setPartenerAutoScore uid:"+uid+" tagId:"+tagId+" score:"+score);
		
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		 Jedis jedis10 = Redis.use("group1_db10").getJedis();
	       try {
	    	   String opt1 = jedis10.hget(gm_key, "opt");
			//检查status标记是否是审核中
			if(StringUtil.isEmpty(opt1) || Integer.parseInt(opt1) != 1)
				throw new WebException(1002);
	        
		  String mng_key= GroupMemberCache.genKey(groupId, uid);
		  RedisLock lock1=new RedisLock(mng_key, jedis10);
		  try{
			  lock1.lock();
			  int  mgn_lev=Integer.parseInt(jedis10.hget(mng_key, "lev"));
			  if(mgn_lev == 2){
				  String permission = jedis10.hget(mng_key, "permission");
					// A lev 2 member needs bit 3 (value 8) of permission to set autoscore.
					if(StringUtil.isEmpty(permission) || (Integer.parseInt(permission) & (1 << 3))==0)
						throw new WebException(1014);
		        }else if(mgn_lev >= 3 && uid != tagId){
					//自己用户或群主权限，检查合伙人关系      
		        	 List<Integer>  par_list=Utility.getMemberParents(jedis10,groupId,tagId,true);
		        	 // A lev 3 or higher manager acting on someone else must appear in tagId's
		        	 // parent chain. A null chain is refused as well.
		        	 if(par_list==null || !par_list.contains(uid)){
		        		 throw new WebException(1014);  
		        	 }     	 
		        }
			  
		  }finally{
	        	lock1.unlock(false);  
	        }
		  // The score is stored scaled by 1000, so 5 becomes 5000, in both the database and the
		  // cache.
		  score = score*1000;
		  String sql = String.format("update group_member set autoscore = %s where uid = %s AND groupId = %s ", score,tagId,groupId);
		  Utility.evtdb(groupId, 1, sql);
		  //更新缓存
		  jedis10.hset(gm_key, "autoscore", score+"");
		  BaseCache.updateCacheVer(jedis10, gm_key);
	       }catch(Exception e){
	    	   return 0;
	       }finally {
	           jedis10.close();
	       }
		
		return 1;   
		
	}
	
	/**
	 * Returns every partner visible to uid under "partners", each with uid, partnerLev and nick.
	 */
	public final static ITObject getAllPartner(int groupId,int uid) throws Exception{
		
		ITObject obj1= TObject.newInstance();
		
		GroupBean gb = GroupCache.getGroup(groupId);
		// The owner gets every partner in the group. Anyone else gets only the partners under
		// them.
		if(gb.owner == uid){
			String sql = "select gm.uid,gm.partnerLev,a.nick from group_member gm,account a where gm.uid=a.id and gm.groupId=? and gm.partnerLev>0";
			// The ? placeholders are filled from the string array.
			ITArray arr = DataBase.use().executeQueryByTArrayLogin(sql,new String[]{groupId+""});
			// For the owner, the "partners" key is set only when at least one partner exists.
			if(arr.size()>0)
				obj1.putTArray("partners", arr);
		}else{
			  ITArray allPartners = getAllUnderPartnersBatch(groupId, uid);
			  obj1.putTArray("partners", allPartners);
		}
		
		return obj1;
	}

	/**
	 * Returns every partner below uid, found level by level with one query per dequeued uid for
	 * its direct children with partnerLev above 0. Non-partner children are never queued, so
	 * partners below a plain member are not reached.
	 */
	public static ITArray getAllUnderPartnersBatch(int groupId,int uid) throws Exception {
	        try {
	            // 用一个列表保存所有找到的下线合伙人
	            ITArray allPartners = TArray.newInstance();
	            // 用一个集合来保存已经处理过的用户id，防止重复查询
	            Set<Integer> processedUids = new HashSet<>();
	            // 使用队列进行BFS遍历
	            Queue<Integer> uidQueue = new LinkedList<>();
	            uidQueue.add(uid);

	            // 进行BFS遍历
	            while (!uidQueue.isEmpty()) {
	                // 取出队列中的下一个用户id
	                Integer currentUid = uidQueue.poll();

	                // 执行SQL查询，查找当前用户的直接下线合伙人（只查询一次）
	                String sql = "select gm.uid,gm.partnerLev,a.nick from group_member gm,account a where gm.uid=a.id and gm.groupId=? and gm.partnerLev>0 and gm.parentId=?";
	                ITArray directPartners = DataBase.use().executeQueryByTArrayLogin(sql,new String[]{groupId+"",currentUid+""});

	                // 处理直接下线合伙人
	            	for (int i = 0; i < directPartners.size(); i++) {
	                    ITObject partner = directPartners.getTObject(i);
	                    Integer partnerUid = partner.getInt("uid");

	                    // 如果这个用户还没有被处理过，才加入队列中
	                    if (!processedUids.contains(partnerUid)) {
	                        // 标记该用户已处理
	                        processedUids.add(partnerUid);
	                        // 将该用户加入结果列表
	                        allPartners.addTObject(partner);
	                        // 将该用户加入队列，继续查找其下线
	                        uidQueue.add(partnerUid);
	                    }
	                }
	            }

	            return allPartners;

	        } catch (Exception e) {
	           log.error("查询伞下合伙人失败", e);
	            throw e;
	        }
	}
	
	/**
	 * Inserts tagId into group_member with mgn_uid as its parent and join_time in milliseconds,
	 * unless a row already exists in this group (1001). Any failure is logged and rethrown.
	 */
	public static void sp_add_member(int groupId,int mgn_uid,int tagId) throws Exception {
		try {
		// FOR UPDATE locks any existing row. An existing member raises 1001, which is logged and
		// passed on below.
		String sql = String.format("select uid from group_member where uid = %s AND groupId = %s for update", tagId,groupId);
		ITArray arr= DataBase.use().executeQueryByTArray(sql);
		    if(arr.size()>0)
		    	throw new WebException(1001);
		    log.info("录入group_member: tagId-"+tagId+",parentId-"+mgn_uid);
		    String addSql = "INSERT INTO group_member(uid,groupId,join_time,parentId) VALUES(%s,%s,%s,%s)";
		    // join_time is written in milliseconds here.
		    addSql = String.format(addSql, tagId,groupId,System.currentTimeMillis(),mgn_uid);
		    DataBase.use().executeUpdate(addSql);
		} catch (Exception e) {
			log.error("加入成员失败",e);
			throw e;
		}
		
	}

}
