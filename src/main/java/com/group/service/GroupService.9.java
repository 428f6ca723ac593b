package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GameBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GameCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class GroupService {

	private static final Logger log = Logger.getLogger(GroupService.class);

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
			long time = System.currentTimeMillis();
			long free_num = jedis11.zcount(gp_key, 20, time);
			if (free_num == 0) {
				throw new WebException(1004);
			}
			lock = new RedisLock(gp_key, jedis11);
			lock.lock();
			Set<String> pids = jedis11.zrangeByScore(gp_key, 20,time, 0, 1);
			if (pids.size() == 0) {
				throw new WebException(1004);
			}
			int pid = 0;
			Iterator iterator = pids.iterator();
			if (iterator.hasNext()) {
				final String tem = (String) iterator.next();
				pid = Integer.parseInt(tem);
			}
			GameBean gb = GameCache.getGame(gameId);
			int gameType = gb.gameType;
			int maxPlayers = gb.maxPlayers;
			if (config.containsKey("maxPlayers")) {
				maxPlayers = config.getInt("maxPlayers");
			}
			int opt = config.getInt("opt");
			int maxRound = getMaxRound(gameId, opt);
			hpData.putInt("maxRound", maxRound);
			log.info("addPlay() maxRound=" + maxRound);
			config.putInt("maxPlayers", maxPlayers);
			config.putInt("pid", pid);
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

			hpData.remove("rewards_type");
			hpData.remove("rewards_val");
			hpData.remove("rewardValueType");
			hpData.remove("xipai_rewards_val");
			hpData.remove("xipai_rewards_type");
			hpData.remove("xipai_rewardValueType");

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
			jedis11.zadd(gp_key, 10 + hpOnOff, pid+"");

			// 群主联盟收益重新生成
			// 根据所有联盟有无数据确定该值
			Set<String> pids1 = jedis11.zrangeByScore(gp_key, 11, 11);
			pids1.remove(pid);

			String sql = String
					.format("SELECT uid FROM group_member where groupId =%s and partnerLev = 1",
							groupId);
			ITArray arr = DataBase.use().executeQueryByTArray(sql);
			if (arr.size() > 0) {
				Jedis jedis10 = Redis.use("group1_db10").getJedis();
				String qunzhu_reward_key = GroupCache.genRewardKey(groupId, pid);
				int qunzhu_reward = hpData.getTArray("rewards_list")
						.getTObject(0).getInt("pumpProportion");
				Double qunzhu_reward_double = Double.valueOf(qunzhu_reward);// 将整数转换为Double
				jedis10.zadd(qunzhu_reward_key, qunzhu_reward_double, uid + "");
				// 合伙人盟主活动
				try {
					for (int i = 0; i < arr.size(); i++) {
						ITObject obj = arr.getTObject(i);
						int tem_id = obj.getInt("uid");
						int sameValue = 0;
						int xipai_sameValue = 0;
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
								int value = (tem == null) ? (0) : (tem.intValue());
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
								int value = (tem == null) ? (0) : (tem.intValue());
								if (xipai_sameValue == 0) {
									xipai_sameValue = value;
								} else if (xipai_sameValue != value) {
									xipai_sameValue = 0;
									break;
								}
							}
						}
						String p_reward_key = GroupCache.genRewardKey(groupId,pid);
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
			if (lock != null) {
				lock.unlock();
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
		log.info("delPlay pid:" + pid);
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
				if (!check) {
					jedis11.zrem(grooms_key, room);
					continue;
				}
				check = GroupRoomService.checkFakeRoom(room, jedis0);
				if (!check) {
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
			GameBean gb = GameCache.getGame(gameId);
			int maxPlayers = gb.maxPlayers;
			if (config.containsKey("maxPlayers")) {
				maxPlayers = config.getInt("maxPlayers");
			}
			config.putInt("maxPlayers", maxPlayers);
			config.putInt("pid", pid);
			int rewardType = hpData.getInt("rewards_type");
			int rewardValueType = hpData.getInt("rewardValueType");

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
			hpData.remove("xipai_rewards_type");
			hpData.remove("xipai_rewardValueType");

			int hp_times = hpData.getInt("times");
			int opt = config.getInt("opt");
			int maxRound = getMaxRound(gameId, opt);
			hpData.putInt("maxRound", maxRound);
			config.putInt("maxRound", maxRound);
			String config_json = config.toJson();
			String hpData_json = hpData.toJson();

			Map<String, String> redis_map = payToRedis(groupId, pid, gameId, name, deskId, config_json, hpData_json,
					hpOnOff, hp_times, reward, rewardType, rewardValueType, xipai_reward,
					xipai_rewardType, xipai_rewardValueType, robot_room);
			jedis11.hmset(p_key, redis_map);
			jedis11.hincrBy(p_key, "cache_ver", 1);
			String gp_key = GroupCache.genPidsKey(groupId);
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
			jedis10.hset(tag_key, "parentId", parId + "");
			BaseCache.updateCacheVer(jedis10, tag_key);
		} finally {
			if (lock != null) {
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
		String gm_key = GroupMemberCache.genKey(groupId, uid);
		String strLev = Redis.use("group1_db10").hget(gm_key, "lev");

		boolean mgr = StringUtil.isNotEmpty(strLev)
				&& Integer.parseInt(strLev) < 3;
		ITArray list = null;

		String partnerParents;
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
			String sql = String
					.format("%s FROM group_member AS A right join account as B on A.uid = B.id and B.nick like '%%%s%%' where A.groupId= %s %s",
							paramSql, safeTagName, groupId, partnerParents);
			ITArray tempL = DataBase.use().executeQueryByTArray(sql);
			if (tempL != null && tempL.size() > 0) {
				if (list != null) {
					for (int k = 0; k < tempL.size(); k++) {
						ITObject mo = tempL.getTObject(k);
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

}
