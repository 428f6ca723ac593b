package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.group.MainServer;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class GroupService {
	private static final Logger log = Logger.getLogger(GroupService.class);

	/**
	 * 取出整个亲友圈成员的奖励点
	 * 
	 * @param uid
	 * @param tagId
	 * @throws Exception
	 */
	public static final void groupTakeHp(int groupId, int uid, int tagId) throws Exception {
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

			String banksql = String.format("SELECT bank_hp from group_member where uid=%s and groupId=%s", tagId, groupId);

			ITArray rewardArray = DataBase.use().executeQueryByTArray(banksql);
			if (rewardArray.size() > 0) {
				ITObject userData = rewardArray.getTObject(0);
				long rewardHp = userData.getLong("bank_hp");
				// The database bank balance must be positive before the script runs. The script
				// itself checks that it covers hp.
				if (rewardHp <= 0) {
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
			Object obj = jedis10.evalsha(lua, Arrays.asList(mng_key, mng_key, "bank_hp"), Arrays.asList((int) hp + "", "0"));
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
			sql = String.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,'',%s)", groupId, uid,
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

			String sql = String.format("update group_member set bank_hp =bank_hp+ %s,hp=hp-%s where uid = %s AND groupId = %s", hp, hp, tagId, groupId);
			Utility.evtdb(groupId, 1, sql);

			sql = String
					.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,'',%s)", groupId, uid,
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
			} else if (mgn_lev == 2 && (mgn.permission & 1) == 0) {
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
			GroupLogService.getMemberData(jedis9, delid, obj, groupId, 1, 0, 0, true, true);

			int total_round = obj.getInt("total_round");
			long curTimee = System.currentTimeMillis() / 1000;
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
			userData.putLong("deltime", curTimee);
			userData.putUtfString("portrait", delPortrait);
			String str = userData.toJson();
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
			String gm_key = "kicklog_" + groupId + "_" + id;
			// limit is the start offset into the list and num sets the end index (limit + num). An
			// empty or missing key yields an empty array.
			List<String> logs = jedis9.lrange(gm_key, limit, limit + num);
			int i = 0;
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
}
