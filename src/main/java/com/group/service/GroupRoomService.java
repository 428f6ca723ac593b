/*
 * Manages group game rooms kept in Redis: matching a player into an open room of a play, joining a
 * given room, creating and charging for a new room when none fits, and dismissing a room. Room
 * data lives in "room:<id>" hashes in group1_db0, and each group's rooms sit in a sorted set in
 * group1_db11 scored pid*10000+1101, so the rooms of one play fall in one score range. matchRoom
 * and joinRoom run parent and play-list checks first, then call publicJoinRoom, which locks on the
 * session, validates the room and writes the session's room. When no candidate room succeeds,
 * matchRoom calls createGroupRoom and then publicJoinRoom, and for two game ids starts
 * sendRobotData in the background.
 */
package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GameBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GameCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.taurus.client.NetManager;
import com.taurus.client.TaurusClient;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import redis.clients.jedis.Jedis;

public class GroupRoomService
{
	private static final Logger log = Logger.getLogger(GroupRoomService.class);
	
	/**
	 * Indexed by group.dissolve_opt - 1, so dissolve_opt must be 1..4; the chosen value is written
	 * as the room's dismiss_time field.
	 */
	private static final String DISMISS_TIME[] = new String[]
	{
		"30",
		"60",
		"90",
		"180"
	};
	
	/**
	 * Indexed by group.kick_opt - 1 in the same way; the value becomes the room's kick_time field.
	 */
	private static final String KICK_TIME[] = new String[]
	{
		"30",
		"60",
		"120",
		"180"
	};
	
	//选连接数最少的游戏服
	private static final String _getSvr(Jedis jedis0, GameBean gb)
	{
		// Scans gb.svr_list and keeps the server whose "conns" hash field is smallest. Servers
		// with no conns field are skipped, ties keep the first one seen, and null comes back when
		// no server has a count. Example: conns 5, 3 and missing gives the second server.
		String svr = null;
		Set<String> gamesvrs = gb.svr_list;
		Integer conns = null;
		for (String svrName : gamesvrs)
		{
			String currConns = jedis0.hget(svrName, "conns");
			if ((conns == null && currConns != null) || (conns != null && currConns != null && Integer.parseInt(currConns) < conns))
			{
				conns = Integer.parseInt(currConns);
				svr = svrName;
			}
		}
		return svr;
	}
	
	/**
	 * Builds a room for play pid: picks a server, charges the group owner, takes a room id, writes
	 * the room hash, then registers it in the group's sorted set unless the hash already carries
	 * "fake". Returns the "room:<id>" key that publicJoinRoom expects.
	 */
	private static final String createGroupRoom(String session, int groupId, int pid) throws Exception
	{
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try
		{
			GroupPlayBean gpb = GroupCache.getPlay(groupId, pid);
			if (gpb == null)
				throw new WebException(1007);
			int gameId = gpb.gameId;
				
			GameBean gb = GameCache.getGame(gameId);
			String svr = _getSvr(jedis0, gb);
			if (svr == null)
			{
				log.error("createGroupRoom gameId:" + gameId + " svr:" + svr);
				throw new WebException(6);
			}
			
			String grooms_key = GroupCache.genRoomsKey(groupId);
			GroupBean group = GroupCache.getGroup(groupId);
			
			ITObject configData = TObject.newFromJsonData(gpb.config);
			int maxPlayers = gpb.maxPlayers;
			int opt = configData.getInt("opt");
			String owner_session = AccountCache.genKey(group.owner);
			
			// The price key joins opt and player count, so opt 2 with 4 players reads "pay2_4". A
			// missing key fails with code 1; a price of 0 skips charging.
			Integer pay = gb.pay.get("pay" + opt + "_" + maxPlayers);
			if (pay == null)
			{
				log.warn("pay no set!");
				throw new WebException(1);
			}
			
			if (pay > 0)
			{
				// Element 0 of the result is the outcome (0 means charged) and element 1 is the
				// owner's new balance, which is passed on to the seven-argument payDiamo overload.
				ArrayList<Long> result_list = Utility.payDiamo(jedis0, owner_session, pay);
				if (result_list == null)
					throw new WebException(1);
					
				long result = result_list.get(0);
				if (result != 0)
				{
					log.error("createGroupRoom groupId:" + groupId + " pid:" + pid + " group.owner:" + group.owner + " no diamo");
					throw new WebException(7);	//扣除钻石失败
				}
				
				long cur_diamo = result_list.get(1);
				Utility.payDiamo(97, group.owner, gameId, pay, (int)cur_diamo, groupId, pid);
			}
			
			int dissolve_opt = group.dissolve_opt;
			int kick_opt = group.kick_opt;
			
			// The id is popped from the tail and pushed back at the head, so free_room is rotated,
			// not consumed, and keeps its length.
			String newRoomId = Redis.use("group1_db1").rpop("free_room");
			Redis.use("group1_db1").lpush("free_room", newRoomId);
			String room_key = "room:" + newRoomId;
			
			long time = System.currentTimeMillis() / 1000;
			
			Map<String, String> roomMap = new HashMap<String, String>();
			roomMap.put("id", newRoomId);
			roomMap.put("owner", owner_session);
			roomMap.put("svr", svr);
			roomMap.put("AA", 0 + "");
			roomMap.put("pay", pay + "");
			roomMap.put("agent", "1");
			roomMap.put("group", groupId + "");
			roomMap.put("gpid", pid + "");
			roomMap.put("payer", group.owner + "");
			roomMap.put("maxPlayers", maxPlayers + "");
			roomMap.put("times", gb.opt.get(opt) + "");
			roomMap.put("opt", opt + "");
			roomMap.put("status", "0");
			roomMap.put("hpOnOff", gpb.hpOnOff + "");
			roomMap.put("rewardType", gpb.rewardType + "");
			roomMap.put("rewardValueType", gpb.rewardValueType + "");
			roomMap.put("xipai_rewardType", gpb.xipai_rewardType + "");
			roomMap.put("xipai_rewardValueType", gpb.xipai_rewardValueType + "");
			// A dissolve_opt or kick_opt outside 1..4 throws ArrayIndexOutOfBoundsException after
			// the owner has already been charged.
			roomMap.put("dismiss_time", DISMISS_TIME[dissolve_opt - 1]);
			roomMap.put("kick_time", KICK_TIME[kick_opt - 1]);
			roomMap.put("hp_times", gpb.hp_times + "");
			// With hp on, limitInRoom is copied to the room hash, where publicJoinRoom reads it,
			// and the whole hp config is nested into options as hpData.
			if (gpb.hpOnOff == 1)
			{
				ITObject hpObj = TObject.newFromJsonData(gpb.hpConfig);
				if (hpObj.getInt("limitInRoom") != null)
					roomMap.put("limitInRoom", hpObj.getInt("limitInRoom") + "");
				configData.putTObject("hpData", hpObj);
			}
			
			// opt and AA are dropped from options because the room hash stores them as their own
			// fields.
			configData.del("opt");
			configData.del("AA");
			roomMap.put("options", configData.toJson());
			roomMap.put("game", gameId + "");
			roomMap.put("open", "1");
			roomMap.put("round", 0 + "");
			roomMap.put("create_time", time + "");
			roomMap.put("cache_ver", "1");
			jedis0.hmset(room_key, roomMap);
			
			// hmset does not write "fake", so it is non-empty only if the reused room key already
			// held it. Such a room is set to status 3, its cache_ver is bumped, it expires in 20
			// seconds, and it is never added to the group set.
			String fake = jedis0.hget(room_key, "fake");
			if (StringUtil.isNotEmpty(fake))
			{
				log.info("create room:" + newRoomId + " session:" + session + " fake:" + fake + " pay:" + pay + " players:" + jedis0.hget(room_key, "players"));
				Redis.use().hset(room_key, "status", "3");
				Redis.use().hincrBy(room_key, "cache_ver", 1);
				Redis.use().expire(room_key, 20);
			}
			else
			{
				// The score starts at pid*10000+1101, the lower bound matchRoom searches from; pid
				// 3 gives 31101.
				Redis.use("group1_db11").zadd(grooms_key, (pid * 10000) + 1101, room_key);
				GroupPublisherService.addRoomEvt(groupId, newRoomId);
			}
			
			return room_key;
		}
		finally 
		{
			if (jedis0 != null)
				jedis0.close();
		}
	}
	
	/**
	 * True when getOldRoomV2 finds a room for the user's session in db0; the group id is not
	 * consulted.
	 */
	public static final boolean checkRoom(int groupId, int uid)
	{
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try
		{
			String session = AccountCache.genKey(uid);
			String oldRoom = Utility.getOldRoomV2(jedis0, 0, session, uid);
			if (!StringUtil.isNotEmpty(oldRoom))
				return false;
			return true;
		}
		finally 
		{
			if (jedis0 != null)
				jedis0.close();
		}
	}
	
	/**
	 * Under a lock on the room key, a missing status or status "2" means the room is gone. Any
	 * other value, 3 included, returns true.
	 */
	public final static boolean checkRoom(String room_key, Jedis jedis0)
	{
		RedisLock lock = new RedisLock(room_key, jedis0);
		lock.lock();
		try
		{
			String status = jedis0.hget(room_key, "status");
			if (StringUtil.isEmpty(status) || status.equals("2"))
				return false;
			return true;
		}
		finally 
		{
			if (lock != null)
				lock.unlock(false);
		}
	}
	
	/**
	 * Under the room lock, reports whether the room hash has a non-empty "fake" field.
	 */
	public final static boolean checkFakeRoom(String room_key, Jedis jedis0)
	{
		RedisLock lock = new RedisLock(room_key, jedis0);
		lock.lock();
		try
		{
			String fake = jedis0.hget(room_key, "fake");
			return !StringUtil.isEmpty(fake);
		}
		finally 
		{
			if (lock != null)
				lock.unlock(false);
		}
	}
	
	/**
	 * Joins a session to room_key, or to the user's current room if one exists. It returns the
	 * client payload with room id, server address, game info and member level. Checks on capacity,
	 * open flag, AA diamonds, bans and hp run only for a new room, not when re-entering the old
	 * one.
	 */
	private final static ITObject publicJoinRoom(int groupId, String session, String room_key, String platform) throws Exception
	{
		// An unlocked early check: rooms carrying "fake" are refused with 10 before any connection
		// is taken.
		List<String> x_room_list = Redis.use("group1_db0").hmget(room_key, "fake");
		String fake_json = x_room_list.get(0);
		if (fake_json != null)
		{
			log.error("session:" + session + " public join room:" + room_key + " fail, fake != null");
			throw new WebException(10);
		}
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		RedisLock lock = null;
		try
  		{
			String finalRoom = room_key;
			boolean enter_old = false;
			int uid = AccountCache.getAccount(session).id;
			// A user already in a room is sent back to it, but only if that room belongs to this
			// group; otherwise 1030 is thrown.
			String oldRoom = Utility.getOldRoomV2(jedis0, 0, session, uid);
			if (StringUtil.isNotEmpty(oldRoom))
			{
				String group = jedis0.hget(oldRoom, "group");
				if (StringUtil.isEmpty(group) || Integer.parseInt(group) != groupId)
				{
					throw new WebException(1030);
				}
				enter_old = true;
				finalRoom = oldRoom;
			}
			
			// The lock is on the session, so two concurrent joins by the same user are serialized,
			// while different users may join one room at once.
			lock = new RedisLock(session, jedis0);
			lock.lock();
			
			// Field order matters for the get(i) calls below: 0 hpOnOff, 1 hp_times, 2
			// limitInRoom, 3 status, 4 open, 5 svr, 6 game, 7 gpid, 8 group, 9 maxPlayers, 10 AA,
			// 11 opt, 12 players.
			List<String> room_list = jedis0.hmget(finalRoom, "hpOnOff", "hp_times", "limitInRoom", "status", "open", "svr", "game", "gpid", "group", "maxPlayers", "AA", "opt", "players");
			
			String status = room_list.get(3);
			if (StringUtil.isEmpty(status))
			{
				throw new WebException(1005);	//房间无效
			}
			int _status = Integer.parseInt(status);
			// For status 2 or 3 the room is detached from the session via delRoomBySession before
			// 1005 is thrown, so the next attempt does not find it as an old room.
			if (_status == 2 || _status == 3)
			{
				Utility.delRoomBySession(jedis0, session, finalRoom);
				throw new WebException(1005);	//房间无效
			}
			
			String gm_key = GroupMemberCache.genKey(groupId, uid);
			
			int hp_times = 1;
			String group = room_list.get(8);
			if (StringUtil.isNotEmpty(group))
			{
				String hp_times_str = room_list.get(1);
				// The room's hp_times is used only when its group field is positive; otherwise the
				// multiplier stays 1.
				hp_times = Integer.parseInt(group) > 0 ? Integer.parseInt(hp_times_str) : 1;
			}
			int gameId = Integer.parseInt(room_list.get(6));
			
			int hpOnOff = Integer.parseInt(room_list.get(0));
			GameBean gb = GameCache.getGame(gameId);
			String svr = room_list.get(5);
			// When the recorded server is missing or its key no longer exists, a new least-loaded
			// server is chosen and written back to the room.
			if (svr == null || !jedis0.exists(svr))
				svr = _getSvr(jedis0, gb);
			if (svr == null)
			{
				log.error("publicJoinRoom room_key:" + room_key + " gm_key:" + gm_key + " svr:" + svr);
				throw new WebException(6);
			}
			jedis0.hset(finalRoom, "svr", svr);
			
			int gpid = Integer.parseInt(room_list.get(7));
			GroupBean group_bean = GroupCache.getGroup(groupId);
			if (!enter_old)
			{
				int _maxPlayers = Integer.parseInt(room_list.get(9));
				String _players = room_list.get(12);
				if (StringUtil.isNotEmpty(_players))
				{
					ITArray arr = TArray.newFromJsonData(_players);
					// A full room still admits a user already in its players list. With maxPlayers
					// 4 and players [7,8,9,10], uid 8 passes and uid 11 gets 10.
					if (arr.size() >= _maxPlayers)
					{
						boolean flag = true;
						for (int i = 0; i < arr.size(); i++)
						{
							int player_id = arr.getInt(i);
							if (player_id == uid)
								flag = false;
						}
						if (flag)
						{
							log.info("publicJoinRoom enter group fail, room full:" + gm_key + " room_key:" + room_key);
							throw new WebException(10);
						}
					}
				}
				
				String open = room_list.get(4);
				if (StringUtil.isEmpty(open) || open.equals("0"))
				{
					log.info("publicJoinRoom enter group fail, room open close:" + gm_key + " room_key:" + room_key);
					throw new WebException(10);
				}
				
				//AA支付时检查钻石是否足够
				int AA = Integer.parseInt(room_list.get(10));
				if (AA == 1)
				{
					int maxPlayers = Integer.parseInt(room_list.get(9));
					int opt = Integer.parseInt(room_list.get(11));
					Integer pay = gb.pay.get("pay" + opt + "_" + maxPlayers);
					if (pay == null)
					{
						log.warn("pay no set!");
						throw new WebException(1);
					}
					// Each AA player pays the configured price divided by the seat count, rounded
					// up: price 10 with 4 players gives ceil(2.5) = 3. A non-zero checkRoomDiamo
					// result is thrown as the error code.
					pay = (int)Math.ceil((double)pay / maxPlayers);
					int result = Utility.checkRoomDiamo(jedis0, session, pay);
					if (result != 0)
					{
						log.error("publicJoinRoom groupId:" + groupId + " no diamo");
						throw new WebException(result);
					}
				}
				
				if (group_bean.ban == 1)
					throw new WebException(1021);
				GroupPlayBean gpb = GroupCache.getPlay(groupId, gpid);
				if (gpb == null || gpb.ban == 1)
					throw new WebException(1038);
				Jedis jedis10 =  Redis.use("group1_db10").getJedis();
				// The member hash in db10 is locked while ban, hp and parent reward settings are
				// read and the session's room is written.
				RedisLock lock2 = new RedisLock(gm_key, jedis10);
				try
				{
					lock2.lock();
					List<String> list = jedis10.hmget(gm_key, "ban", "hp");
					String ban = list.get(0);
					if (StringUtil.isNotEmpty(ban) && ban.equals("1"))
						throw new WebException(1025);
					String ban_key = "ban{" + groupId + "}:" + uid;
					// ban{group}:uid holds ids this user may not sit with; any of them already
					// among the room's players gives 1037.
					Set<String> ban_set = Redis.use("group1_db11").smembers(ban_key);
					if (ban_set.size() > 0)
					{
						String players = room_list.get(12);
						if (StringUtil.isNotEmpty(players))
						{
							ITArray arr = TArray.newFromJsonData(players);
							for (int i = 0; i < arr.size(); i++)
							{
								String tem = arr.getInt(i) + "";
								if (ban_set.contains(tem))
									throw new WebException(1037);
							}
						}
					}
					long uid_hp = Long.parseLong(jedis10.hget(gm_key, "hp"));
					if (uid_hp <= 0)
						throw new WebException(1026);
					// The limitInRoom threshold applies only when hp is on and the game id is not
					// in the pass_games set; the separate hp <= 0 check above applies in every
					// case.
					if (hpOnOff == 1)
					{
						String hp = list.get(1);
						String limitInRoom = room_list.get(2);
						boolean pass = Redis.use("group1_db1").sismember("pass_games", gameId + "");
						if (!pass && (StringUtil.isNotEmpty(limitInRoom) && (Integer.parseInt(hp) < Integer.parseInt(limitInRoom))))
							throw new WebException(1026);
					}

					jedis0.hset(session, "room", finalRoom);
					
					GroupCache.getMember(groupId, uid);
					//记录各上级在该玩法的打赏和洗牌配置
					List<Integer> t_list = Utility.getMemberParents(jedis10, groupId, uid, true);
					if (t_list != null)
					{
						ITArray list1 = TArray.newInstance();
						
						String p_reward_key = GroupCache.genRewardKey(groupId, gpid);
						String p_xipai_reward_key = GroupCache.genXiPaiRewardKey(groupId, gpid);
						for (Integer par : t_list)
						{
							Double val = jedis10.zscore(p_reward_key, par.toString());
							int r = 0;
							if (val != null)
								r = val.intValue();
							
							int x = 0;
							Double xipai_val = jedis10.zscore(p_xipai_reward_key, par.toString());
							if (xipai_val != null)
								x = xipai_val.intValue();
							
							if (r <= 0 && x <= 0)
								continue;
							
							ITObject obj = TObject.newInstance();
							obj.putInt("p", par);
							if (r > 0)
								obj.putInt("r", r);
							if (x > 0)
								obj.putInt("x", x);
							list1.addTObject(obj);
						}
						jedis0.hset(finalRoom, "prs_" + uid, list1.toJson());
					}
				}
				finally 
				{
					lock2.unlock();
				}
			}
			
			ITObject resData = TObject.newInstance();
			// room_id is the key with its "room:" prefix removed, and server_ip is taken from the
			// server hash's "intranet" field, not "ip".
			resData.putString("room_id", finalRoom.replace("room:", ""));
			resData.putInt("hp_times", hp_times);
			
			ITObject gameObj = gb.getTObject();
			
			resData.putTObject("game_info", gameObj);
			resData.putInt("status", _status);
			List<String> server_ip = jedis0.hmget(svr, "ip", "port", "intranet");
			resData.putString("server_ip", server_ip.get(2));
			resData.putString("server_port", server_ip.get(1));
			resData.putInt("groupId", groupId);
			resData.putInt("pid", gpid);
			resData.putInt("hpOnOff", hpOnOff);
			
			resData.putBoolean("ban_chat1", group_bean.ban_chat1);
			resData.putBoolean("ban_chat2", group_bean.ban_chat2);
			
			String lev_str = Redis.use("group1_db10").hget(gm_key, "lev");
			// A member hash with no lev field reports level 3.
			int lev = 3;
			if (StringUtil.isNotEmpty(lev_str))
				lev = Integer.parseInt(lev_str);
			resData.putInt("lev", lev);
			
			return resData;
		}
		finally 
		{
			// The session lock uses jedis0, so it is released before jedis0 is closed.
			if (lock != null)
				lock.unlock(false);
			if (jedis0 != null)
				jedis0.close();
		}
	}
	
	/**
	 * Joins a specific room id. The room must be in the group's sorted set (else 11) and have no
	 * "fake" field, and sessions whose regTime is "9999" are refused. Parent hp limits and parent
	 * play lists are then checked before publicJoinRoom runs.
	 */
	public static ITObject joinRoom(int groupId, String roomid, String session, String platform) throws Exception
	{
		String grooms_key = GroupCache.genRoomsKey(groupId);
		String room_key = "room:" + roomid;
		Long tem = Redis.use("group1_db11").zrank(grooms_key, room_key);
		if (tem == null)
			throw new WebException(11);
		
		List<String> room_list = Redis.use("group1_db0").hmget(room_key, "fake", "gpid");
		int pid = Integer.parseInt(room_list.get(1));
		String fake_json = room_list.get(0);
		if (fake_json != null)
			throw new WebException(10);
		AccountBean acc = AccountCache.getAccount(session);
		List<String> s_list = Redis.use("group1_db0").hmget(session, "regTime");
		String robotInfo = s_list.get(0);
		if (StringUtil.isNotEmpty(robotInfo) && robotInfo.equals("9999"))
		{
			log.error("robot:" + acc.id + " match room error");
			throw new WebException(10);
		}
		
		int uid = AccountCache.getAccount(session).id;
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		// For each parent with a positive group_black_max_value, the total from getHpTotal over 30
		// is divided by 100 using integer division, and the result must reach the threshold.
		// Example: 45000 gives 450, which fails against 500 with 1025.
		List<Integer> t_list = Utility.getMemberParents(jedis10, groupId, uid, true);
		jedis10.close();
		if (t_list != null)
		{
			for (Integer par : t_list)
			{
				String gm_par_key = GroupMemberCache.genKey(groupId, par);
				String autoscore1 = Redis.use("group1_db10").hget(gm_par_key, "group_black_max_value");
				Integer autoscore = 0;
				if (!StringUtil.isEmpty(autoscore1)) 
					autoscore = Integer.parseInt(autoscore1);
				if (autoscore > 0)
				{
					ITObject totalHp = GroupService.getHpTotal(groupId, par, 30);
					Long hp = totalHp.getLong("hp");
					log.error("autoscore:" + autoscore);
					log.error("hp:" + hp);
					if (hp / 100 < autoscore)
						throw new WebException(1025);
				}
			}
		}
		if (t_list != null)
		{
			// If any parent's play list contains this room's play id, the join is refused with
			// 1038.
			for (int i = 0; i < t_list.size(); i++)
			{
				ITArray list = GroupService.getMemberPlayList(groupId, t_list.get(i));
				if (list.size() != 0)
				{
					for (int j = 0; j < list.size(); j++)
					{
						if (list.getInt(j) == pid)
							throw new WebException(1038);
					}
				}
			}
		}
		
		try
		{
			ITObject resData = publicJoinRoom(groupId, session, room_key, platform);
			Jedis jedis11 =  Redis.use("group1_db11").getJedis();
			// Removes every member scored exactly 0 from the group's room set.
			jedis11.zremrangeByScore(grooms_key, 0, 0);
		    jedis11.close();
			return resData;
		}
		catch (WebException e) 
		{
			// Rooms reported as gone (1005 or 11) are dropped from the group set; the error is
			// rethrown either way.
			if (e.getCode() == 1005 || e.getCode() == 11)
			{
				Redis.use("group1_db11").zrem(grooms_key, room_key);
			}
			
			throw e;
		}
	}
	
	/**
	 * Finds or creates a room of play pid for the session. For pid 3 the range is 31101..39999, or
	 * only 31101 when is_null is set. Candidates are tried from the highest score down.
	 */
	public static ITObject matchRoom(int groupId, int pid, String session, String platform, boolean is_null) throws Exception
	{
		int min_value = (pid * 10000) + 1101;
		int max_value = (pid * 10000) + (is_null ? 1101 : 9999);
		String grooms_key = GroupCache.genRoomsKey(groupId);
		ITObject resData = null;
		Set<String> rooms = null;
		Jedis jedis = Redis.use("group1_db11").getJedis();
		try	
		{
			rooms = jedis.zrevrangeByScore(grooms_key, max_value, min_value);
			Set<String> delRooms = new HashSet<String>();
			// Rooms whose hash has a "fake" field are removed from the candidates.
			for (String room : rooms)
			{
				List<String> room_list = Redis.use("group1_db0").hmget(room, "fake");
				String fake_json = room_list.get(0);
				if (fake_json == null)
					continue;
				delRooms.add(room);
			}
			rooms.removeAll(delRooms);
		}
		finally
		{
			jedis.close();
		}
		
		boolean isWhite = false;
		boolean isBlack = false;
		boolean xingyuhao = false;
		AccountBean acc = AccountCache.getAccount(session);
		List<String> s_list = Redis.use("group1_db0").hmget(session, "regTime");
		String robotInfo = s_list.get(0);
		if (StringUtil.isNotEmpty(robotInfo) && robotInfo.equals("9999"))
		{
			log.error("robot:" + acc.id + " match room error");
			throw new WebException(10);
		}
		
		int uid = acc.id;
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		List<Integer> t_list = Utility.getMemberParents(jedis10, groupId, uid, true);
		String gm_keyx = GroupMemberCache.genKey(groupId, uid);
		String blackx = jedis10.hget(gm_keyx, "black");
		if (StringUtil.isNotEmpty(blackx) && blackx.equals("2"))//白名单
		{
			isWhite = true;
		}
		if (StringUtil.isNotEmpty(blackx) && blackx.equals("1"))//黑名单
		{
			isBlack = true;
		}
		jedis10.close();
		if (t_list != null)
		{
			for (Integer par : t_list)
			{
				String gm_par_key = GroupMemberCache.genKey(groupId, par);
				String autoscore1 = Redis.use("group1_db10").hget(gm_par_key, "group_black_max_value");
				Integer autoscore = 0;
				if (!StringUtil.isEmpty(autoscore1)) 
					autoscore = Integer.parseInt(autoscore1);
				if (autoscore > 0)
				{
					ITObject totalHp = GroupService.getHpTotal(groupId, par, 30);
					Long hp = totalHp.getLong("hp");
					if (hp / 100 < autoscore)
						throw new WebException(1025);
				}
			}
		}
		if (t_list != null)
		{
			for (int i = 0; i < t_list.size(); i++)
			{
				ITArray list = GroupService.getMemberPlayList(groupId, t_list.get(i));
				if (list.size() != 0)
				{
					for (int j = 0; j < list.size(); j++)
					{
						if (list.getInt(j) == pid)
							throw new WebException(1038);
					}
				}
			}
		}
		
		// Tries rooms in order and stops at the first success. 1005 and 11 prune the room and move
		// on; 6, 1021, 1026, 1025 and 1038 abort the whole match; any other code, such as 10 for a
		// full room, moves to the next room.
		for (String room : rooms)
		{
			try
			{
				resData = publicJoinRoom(groupId, session, room, platform);
				log.info(String.format("match_room,room:%s", room));
				break;
			}
			catch (WebException e) 
			{
				int code = e.getCode();
				if (code == 1005 || code == 11)
				{
					Redis.use("group1_db11").zrem(grooms_key, room);
				}
				else if (code == 6 || code == 1021 || code == 1026 || code == 1025 || code == 1038)
				{
					throw e;
				}
			}
		}
		
		//如果还是没有，那么创建新的房间
		if (resData == null)
		{
			// Runs only when every candidate failed; errors from creating or joining the new room
			// reach the caller.
			String key = createGroupRoom(session, groupId, pid);
			resData = publicJoinRoom(groupId, session, key, platform);
		}
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		try
		{
			jedis11.zremrangeByScore(grooms_key, 0, 0);
			// The play's gameId is read from its hash in db11. Game 10 uses port 8701 and game 22
			// uses port 8722 on the robot.host system property; other games send nothing.
			String gameId1 = jedis11.hget(GroupCache.genPlayKey(groupId, pid), "gameId");
			
			String robot_host = null;
			if (StringUtil.isNotEmpty(gameId1))
			{
				if (Integer.parseInt(gameId1) == 10)
				{
					robot_host = System.getProperty("robot.host", "203.0.113.10") + ":8701";
				}
				if (Integer.parseInt(gameId1) == 22)
				{
					robot_host = System.getProperty("robot.host", "203.0.113.10") + ":8722";
				}
				if (robot_host != null)
				{
					String roomid = resData.getString("room_id");
					sendRobotData(roomid, groupId, robot_host, Integer.parseInt(gameId1));
				}
			}
		}
		finally 
		{
			jedis11.close();
		}
		
		return resData;
	}

	/**
	 * Returns null in every case. When roomsend<roomid> is absent, a background task sets it for 5
	 * seconds and picks a robot from the "robots" set that has no wokelock<id> key; with several
	 * free robots, the last one iterated wins. That robot is marked for 2 seconds, connected,
	 * given 1.5 s, sent command "225" with room, group and robot ids, and disconnected 10 s later.
	 */
	public static ITObject sendRobotData(String roomid, int groupid, String robot_host, int gameId)
	{
		Jedis jedis3 = Redis.use("group1_db3").getJedis();
		String flag = jedis3.get("roomsend" + roomid);
		if (flag != null)
		{
			jedis3.close();
			return null;
		}
		log.info("sendRobotData :"+roomid+"groupid:"+groupid+"robot_host:"+robot_host);
		//异步让空闲机器人连接机器人服并加入房间
		 CompletableFuture.supplyAsync(() -> {
			 jedis3.set("roomsend" + roomid, "1");
			 jedis3.expire("roomsend" + roomid, 5);
        		// A daemon pump calls NetManager.processEvents every 100 ms so client callbacks
        		// fire; it exits when the task's finally interrupts it.
        		Thread eventThread = new Thread(() -> 
        		{
    					while (true)
    					{
    						NetManager.processEvents();
    						try {
    							Thread.sleep(100);
    						} catch (InterruptedException e) {
    							break;
    						} catch (Exception e) {
    						}
    					}
    				}, "tstse");
        		eventThread.setDaemon(true);
        		eventThread.start();
        		try {
        		int robotid = 0;
        		Set<String> jsRobot = jedis3.smembers("robots");
        		String wokelock = "wokelock";
				for (String key : jsRobot)
				{
					String tmp = jedis3.get(wokelock + key);	        					
					if (StringUtil.isEmpty(tmp)) {
						robotid = Integer.parseInt(key);
					}
				}
				if (robotid != 0) {
					jedis3.set(wokelock + (robotid), String.valueOf(1));
					jedis3.expire(wokelock + (robotid), 2);
					TaurusClient client = new TaurusClient(robot_host, "games" + robotid, TaurusClient.ConnectionProtocol.Tcp);
					client.setSession("abbccccd");
					client.connect();
					Thread.sleep(1500);
        				ITObject params = TObject.newInstance();
        				params.putString("roomid", roomid);
        				params.putInt("groupid", groupid);
        				params.putInt("robotid", robotid);
        				System.out.println("ssss");
        				System.out.println(client.isConnected());
    					log.info("=====================sendRobotData发送前 :"+roomid + "robotid:" + robotid);
    					client.send("225", params, response -> System.out.println("abcd"));
    					log.info("=====================sendRobotData发送了 :"+roomid+"robotid:" + robotid);
    					Thread.sleep(10000);
    					client.killConnection();
				}
				Thread.yield();
        				log.info("sendRobotData :"+roomid+"robotid:" + robotid);
    		} catch (Exception e) {
    		    // Any failure in the task is swallowed and still yields the same result string;
    		    // nobody reads the future.
    		    return "执行结果";
    		} finally {
    			// jedis3 is used by the async task and closed there, never by the caller except on
    			// the early return.
    			jedis3.close();
    			eventThread.interrupt();
    		}
        		return "执行结果";
        });
		
		return null;
	}
	
	/**
	 * Under a lock on the room key, the room must exist (else 11), not already have status 2 or 3
	 * (else 1005) and belong to groupId (else 1030). It is then marked status 2, its cache version
	 * is bumped and a delete event is published.
	 */
	public static final ITObject delRoom(int groupId, String roomId) throws Exception
	{
		String tag_key = "room:" + roomId;
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		RedisLock lock = new RedisLock(tag_key, jedis0);
		try
		{
			lock.lock();
            //获得房间数据
			List<String> list = jedis0.hmget(tag_key, "AA", "payer", "pay", "group", "game", "status", "gpid", "fake", "players");
			String status = list.get(5);
			if (StringUtil.isEmpty(status))
				throw new WebException(11);
			int _status = Integer.parseInt(status);
			if (_status == 2 || _status == 3)
				throw new WebException(1005);
			String group = list.get(3);
			int _gid = 0;
			if (StringUtil.isNotEmpty(group))
			{
				_gid = Integer.parseInt(group);
			}
			
			String strGpid = list.get(6);
			int _gpid = 0;
			if (StringUtil.isNotEmpty(strGpid))
			{
				_gpid = Integer.parseInt(strGpid);
			}
			
			if (_gid != groupId)
				throw new WebException(1030);
			String strFake = list.get(7);
			// Only a room still at status 0, without "fake" and not AA, passes its stored payer
			// and pay to the six-argument payDiamo overload.
			if (_status == 0 && strFake == null)
			{
				int gameId = Integer.parseInt(list.get(4));
				boolean pay_AA = Integer.parseInt(list.get(0)) == 1;
				if (!pay_AA)
				{
					int payer = Integer.parseInt(list.get(1));
					int pay = Integer.parseInt(list.get(2));
					Utility.payDiamo(4, payer, gameId, pay, groupId, _gpid);
				}
			}
			
			// For rooms with "fake", every listed player id is removed from the used_robot set in
			// db1; a missing or unparsable players list is ignored.
			if (strFake != null)
			{
				try 
				{
					ITArray players = TArray.newFromJsonData(list.get(8));
					for (int i = 0; i < players.size(); i++)
					{
						int player_id = players.getInt(i);
						Redis.use("group1_db1").srem("used_robot", new String[]{Integer.toString(player_id)});
					}
				} catch (Exception e) {
				}
			}
			
			jedis0.hset(tag_key, "status", "2");
			BaseCache.updateCacheVer(jedis0, tag_key);
			GroupPublisherService.delRoomEvt(groupId, roomId);//删除房间
			return TObject.newInstance();
		}
		finally 
		{
			if (lock != null)
				lock.unlock();
		}
	}
}
