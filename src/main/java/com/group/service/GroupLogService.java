/*
 * Builds the statistics, ranking, room-record and HP-log reports of one group and returns them as
 * ITObject or ITArray payloads. Figures come from SQL tables and from Redis counters. Those keys
 * end in ":d" plus a day start for daily values or ":m" plus a month start for monthly ones, and
 * the private helpers at the bottom read and sum them. Access checks compare the caller's lev
 * (below 3 gives the wide view) and walk parent chains through Utility before any data is read.
 * All methods are static and share only constants, and each borrowed Jedis connection is closed in
 * a finally block.
 */
package com.group.service;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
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
import com.taurus.core.util.DateUtils;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.WebException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * 联盟统计服务类.
 * 
 */
public class GroupLogService {

	private static final Logger log = Logger.getLogger(GroupLogService.class);

	/**
	 * Bit flags for the choose mask of getHpLogInfo. Callers OR them together, and each set bit
	 * adds its reason codes to the SQL IN list, so choose = CHOOSE_PUMP | CHOOSE_RWARD = 0x18
	 * selects reasons 7 and 12. The values must stay distinct single bits, or one flag would
	 * switch on another flag's codes.
	 */
	private static final int CHOOSE_CHAGE = 0x01;
	private static final int CHOOSE_UPPER = 0x02;
	private static final int CHOOSE_SUB = 0x04;
	private static final int CHOOSE_PUMP = 0x08;
	private static final int CHOOSE_RWARD = 0x10;
	private static final int CHOOSE_TRADE = 0x20;
	private static final int CHOOSE_TAKE_REWARD = 0x40;
	private static final int CHOOSE_XIPAI = 0x80;
	
	/**
	 * Pool name read by the count and HP-log methods. Other methods open the same pool through the
	 * literal "group1_db13", so renaming one without the other would split reads across two
	 * databases.
	 */
	private static final String redisdb = "group1_db13";
	
	/**
	 * Reason codes indexed by type - 1 in getHpLogMgr, so type 1 reads reason 8 and type 4 reads
	 * reason 11. A type outside 1..4 throws ArrayIndexOutOfBoundsException before any query runs.
	 */
	private static final int[] MGRLOG_TYPE = { 8, 9, 10, 11 };

	/**
	 * Returns one page of per-member totals from group_member_log for a time window, plus a count
	 * of active log rows. The caller must be a member, else WebException 1002 is thrown. limit is
	 * the row offset and num the page size, as in MySQL "limit offset,count", and limit is echoed
	 * back in the result.
	 */
	public static final ITObject getMemberRank(int groupId, int uid, int pid, int type, int limit, int num,
			int beginTime, int endTime) throws Exception {
		ITObject obj1 = TObject.newInstance();
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		if (mng_bean == null) {
			throw new WebException(1002);
		}
		int mgn_partner = mng_bean.partnerLev;
		int mgn_lev = mng_bean.lev;
		// 获取机器人
		String strGodsList = null;
		// Builds the exclusion list from the "gods" set, keeping only members that have no entry
		// in the "gods_super" hash. With members 101 and 102 where only 102 has an entry,
		// strGodsList ends as "(101)". Entries are pasted unquoted into the SQL IN list.
		Set<String> godsList = Redis.use("group1_db1").smembers("gods");
		// A separate connection is borrowed for the per-member hget calls and returned in the
		// finally block even when a lookup throws.
		Jedis jedis1 = Redis.use("group1_db1").getJedis();
		boolean findok = false;
		try {
			if (!godsList.isEmpty()) {
				for (String mem : godsList) {
					String havemems = jedis1.hget("gods_super", mem);
					if (!StringUtil.isNotEmpty(havemems)) {
						if (strGodsList == null) {
							strGodsList = mem;
						} else {
							strGodsList = strGodsList + "," + mem;
						}
					}
				}
				// findok turns the exclusion on only when at least one member survived the filter.
				// An empty or fully filtered set leaves both queries without the "not in" clause,
				// since there is nothing to exclude.
				if (strGodsList != null && !strGodsList.isEmpty()) {
					strGodsList = "(" + strGodsList + ")";
					findok = true;
				}
			}
		} finally {
			jedis1.close();
		}

		String sql = String.format(
				"SELECT uid,SUM(win) AS win,SUM(round) as round,SUM(score) as score FROM group_member_log WHERE groupId = %s ",
				groupId);

		// A positive pid limits the sums to rows with that pid.
		if (pid > 0) {
			sql += " AND pid =" + pid;
		}

		if (findok) {
			sql += " AND uid not in " + strGodsList;
		}
		// Only type 0 (ordered by rounds) and type 1 (ordered by score) append the time window,
		// the per-uid grouping and the paging. Any other type runs the sum over the whole group
		// without them.
		if (type == 0) {
			sql += String.format(" AND time >=%s AND time <%s GROUP BY uid ORDER BY round DESC limit %s,%s", beginTime,
					endTime, limit, num);
		} else if (type == 1) {
			sql += String.format(" AND time >=%s AND time <%s GROUP BY uid ORDER BY score DESC limit %s,%s", beginTime,
					endTime, limit, num);
		}

		ITArray arr = DataBase.use().executeQueryByTArray(sql);
		// Each ranked row is given the nick and portrait held by AccountCache for its uid.
		for (int i = 0; i < arr.size(); i++) {
			ITObject obj = arr.getTObject(i);
			AccountBean acc = AccountCache.getAccount(obj.getInt("uid"));
			obj.putString("nick", acc.nick);
			obj.putString("portrait", acc.portrait);
		}
		obj1.putTArray("ranks", arr);

		// COUNT(uid) counts matching log rows, not distinct members, so a member with several
		// qualifying rows in the window is counted once per row. Only rows with round > 0 count,
		// and the same gods exclusion applies.
		String sql2 = String.format(
				"select count(uid) as num from group_member_log where groupId = %s and round > 0 and time >=%s AND time <%s ",
				groupId, beginTime, endTime);
		if (findok) {
			sql2 += " and uid not in " + strGodsList;
		}
		int allActiveNum = 0;
		ITArray arr2 = DataBase.use().executeQueryByTArray(sql2);
		if (arr2.size() > 0) {
			ITObject obj = arr2.getTObject(0);
			// COUNT comes back as a long, hence getLong before narrowing to int.
			allActiveNum = obj.getLong("num").intValue();
		}
		obj1.putInt("allActiveNum", allActiveNum);
		obj1.putInt("limit", limit);
		return obj1;
	}

	/**
	 * Returns one page of room records played by qid, one record per room, newest first. On the
	 * first page (limit 0) it also fills total, consume and the member figures from getMemberData.
	 * Later pages return total and consume as 0.
	 */
	public static ITObject getPersonRecords(String platform, int groupId, int timeType, int beginTime,
			int endTime, int limit, int num, int qid, int uid) throws Exception {
		String qid_sql = "and uid=" + qid;
		ITArray militaryList = TArray.newInstance();
		ITObject obj1 = TObject.newInstance();
		// timeType 0, 1 and 2 replace the caller's window with today, yesterday or the day before,
		// as whole days from DateUtils.getBeginDay; any other value keeps beginTime and endTime as
		// given. With day start D, timeType 1 gives the window D - 86400 to D.
		if (timeType == 0) { // 今天
			beginTime = DateUtils.getBeginDay();
			endTime = DateUtils.getBeginDay() + 86400;
		} else if (timeType == 1) { // 昨天
			beginTime = DateUtils.getBeginDay() - 86400;
			endTime = DateUtils.getBeginDay();
		} else if (timeType == 2) { // 前天
			beginTime = DateUtils.getBeginDay() - 86400 * 2;
			endTime = DateUtils.getBeginDay() - 86400;
		}
		int total = 0;
		int consume = 0;
		// Both bounds are inclusive here (time<=endTime), so a record stamped exactly at endTime
		// is included.
		String where = String.format("gid=%s and time>=%s and time<=%s", groupId, beginTime, endTime);
		if (limit == 0) {
			String count_sql = String.format("SELECT count(*) AS total FROM room_rec_log where %s %s", where, qid_sql);
			ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
			if (arr.size() > 0) {
				ITObject obj = arr.getTObject(0);
				total = obj.getLong("total").intValue();
			}
			// 消耗的HP
			Jedis jedis13 = Redis.use("group1_db13").getJedis();
			try {
				// The consumed-HP counter is keyed by uid, the caller, while the record filter
				// uses qid.
				String key = String.format("g%s:m%s:consume_hp", groupId, uid);
				// For the three fixed days only the key of beginTime's day is read. For a custom
				// window the loop walks day keys from beginTime while they stay at or below
				// endTime, so begin = D - 172800 and end = D reads three keys, including endTime's
				// own day.
				if (timeType >= 0 && timeType <= 2) {
					String hp_key = String.format("%s:d%s", key, beginTime);
					String r_str = jedis13.get(hp_key);
					int r_num = 0;
					if (StringUtil.isNotEmpty(r_str)) {
						r_num = Integer.parseInt(r_str);
					}
					consume = r_num;
				} else {
					int timeBegin = beginTime;
					while (timeBegin <= endTime) {
						String hp_key = String.format("%s:d%s", key, timeBegin);
						String r_str = jedis13.get(hp_key);
						int r_num = 0;
						if (StringUtil.isNotEmpty(r_str)) {
							r_num = Integer.parseInt(r_str);
						}
						consume += r_num;
						timeBegin += 86400;
					}
				}
				// Always called with timeType 0, so it sums the daily "_self" counters over this
				// window whatever timeType the caller passed. rewardHP and total are both false.
				getMemberData(jedis13, uid, obj1, groupId, 0, beginTime, endTime, false, false);
			} finally {
				jedis13.close();
			}
		} 
		// GROUP BY roomid keeps one rec_key per room, so a room with several player rows appears
		// once. Paging applies after the grouping.
		String sql = String.format(
				"select rec_key from room_rec_log where %s %s GROUP BY roomid ORDER BY time desc limit %s,%s", where,
				qid_sql, limit, num);
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		if (list.size() > 0) {
			Jedis jedis5 = Redis.use("group1_db5").getJedis();
			try {
				for (int i = 0; i < list.size(); i++) {
					ITObject tem = list.getTObject(i);
					String rec_key = tem.getString("rec_key");
					// Records that Utility.getMilitaryList returns as null are dropped, so a page
					// can hold fewer than num entries.
					ITObject obj = Utility.getMilitaryList(jedis5, rec_key, platform);
					if (obj != null) {
						militaryList.addTObject(obj);
					}
				}
			} finally {
				jedis5.close();
			}
		}
		obj1.putTArray("records", militaryList);
		obj1.putInt("limit", limit);
		obj1.putInt("total", total);
		obj1.putInt("consume", consume);
		return obj1;
	}
	
	
	/**
	 * 获取联盟圈子内分成列表.
	 * 
	 * @param groupId
	 * @param uid
	 * @param parent_id
	 * @param limit
	 * @param num
	 * @return
	 * @throws Exception
	 */
	public static ITObject getPartnerStatPlay(int groupId, int uid, int parent_id, int limit, int num, int timeType, int beginTime,
			int endTime) throws Exception {
		ITObject obj = TObject.newInstance();
		String gp_key = GroupCache.genPidsKey(groupId);
		Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 10D, 11D);
		// 消耗的HP
		Jedis jedis13 = Redis.use("group1_db13").getJedis();
		ITArray arr = TArray.newInstance();
		try {
			for (String pid : pids) {
				ITObject objp = TObject.newInstance();
				// Members of the pids set must be numeric, or parseInt throws and the whole call
				// fails.
				objp.putInt("pid", Integer.parseInt(pid));
				int round = 0;
				int pump = 0;
				int award = 0;
				if (timeType == 0) { //今天
					// The round and award keys use "g{id}" with braces, but the pump key uses "g"
					// plus the id without them. Each must match the format used when that counter
					// was written.
					String key = String.format("g{%s}:m%s:valid_round:p%s", groupId, uid, pid);
					round = _getCountValue(jedis13, key, beginTime, endTime);
					objp.putInt("round", round);
					key = String.format("g%s:hp_cost:m%s:p%s", groupId, uid, pid);
					pump = _getCountValue(jedis13, key, beginTime, endTime);
					objp.putInt("pump", pump);
					key = String.format("g{%s}:m%s:p%s:reward_log", groupId, uid, pid);
					award = _getCountValue(jedis13, key, beginTime, endTime);
					objp.putInt("award", award);
				} else if (timeType == 1) { //本月
					String curMonth = ":m" + DateUtils.getBeginMonth();
					String key = String.format("g{%s}:m%s:valid_round:p%s%s", groupId, uid, pid, curMonth);
					round = _getValue(jedis13, key);
					objp.putInt("round", round);
					key = String.format("g%s:hp_cost:m%s:p%s%s", groupId, uid, pid, curMonth);
					pump = _getValue(jedis13, key);
					objp.putInt("pump", pump);
					key = String.format("g{%s}:m%s:p%s:reward_log%s", groupId, uid, pid, curMonth);
					award = _getValue(jedis13, key);
					objp.putInt("award", award);
				} else if (timeType == 2) { //上月
					String lastMonth = ":m" + DateUtils.getBeginLastMonth();
					String key = String.format("g{%s}:m%s:valid_round:p%s%s", groupId, uid, pid, lastMonth);
					round = _getValue(jedis13, key);
					objp.putInt("round", round);
					key = String.format("g%s:hp_cost:m%s:p%s%s", groupId, uid, pid, lastMonth);
					pump = _getValue(jedis13, key);
					objp.putInt("pump", pump);
					key = String.format("g{%s}:m%s:p%s:reward_log%s", groupId, uid, pid, lastMonth);
					award = _getValue(jedis13, key);
					objp.putInt("award", award);
				}
				arr.addTObject(objp);
			}
		} finally {
			jedis13.close();
		}
		obj.putTArray("members", arr);
		obj.putInt("limit", limit);
		return obj;
	}

	/**
	 * 获取直属成员统计信息.
	 * 
	 * @param groupId
	 * @param uid
	 * @param rootUid
	 * @param limit
	 * @param num
	 * @return
	 * @throws Exception
	 */
	public static ITObject getDirectStatMember(int groupId, int uid, int rootUid , int limit, int num, int timeType, int beginTime,
			int endTime) throws Exception {
		ITObject obj = TObject.newInstance();
		String limitSql = String.format("limit %s,%s", limit, num);
		String sql = String.format(
				"SELECT uid, partnerLev FROM group_member WHERE groupId = %s and ((parentId=%s and partnerLev = 0) or uid = %s) GROUP BY uid %s",
				groupId, uid, uid, limitSql);
		//子成员信息
		ITArray temp = TArray.newInstance();
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		// 消耗的HP
		Jedis jedis13 = Redis.use("group1_db13").getJedis();
		try {
			for (int i = 0; i < list.size(); i++) {
				ITObject objLine = list.getTObject(i);
				// Rows without a uid column are skipped and never reach the result.
				if (objLine.containsKey("uid")) {
					int tagUid = objLine.getInt("uid");
					AccountBean acc = AccountCache.getAccount(tagUid);
					objLine.putString("nick", acc.nick);
					//往下推返利点数量 
				    getMemberData(jedis13, tagUid, objLine, groupId, timeType, beginTime, endTime, false, false); 
				    if(timeType == 0){ //今天 
						String tmpKey = String.format("g{%s}:m%s:", groupId, tagUid);
						int reward_hp = _getCountValue(jedis13, tmpKey+ "reward_log", beginTime, endTime);
						objLine.putInt("reward_tongji", reward_hp);
						// 上交给到盟主的点数
						String key = String.format("g{%s}:m%s:reward_log_to:par%s", groupId, tagUid, uid);
						int reward_hp1 = _getCountValue(jedis13, key, beginTime, endTime);
						objLine.putInt("reward_hp", reward_hp1);
					} else if (timeType == 1) {//本月
						String key = String.format("g{%s}:m%s:", groupId, tagUid);
						String curMonth = ":m" + DateUtils.getBeginMonth();
						int reward_hp = _getValue(jedis13, key + "reward_log"+curMonth);
						objLine.putInt("reward_tongji", reward_hp);
						// 上交给到盟主的点数
						String curMonth1 = ":m" + DateUtils.getBeginMonth();
						String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId, tagUid, uid);
						int reward_hp1 = _getValue(jedis13, key1 + curMonth1);
						objLine.putInt("reward_hp", reward_hp1);
					} else if (timeType == 2) {//上月
						String key = String.format("g{%s}:m%s:", groupId, tagUid);
						String lastMonth = ":m" + DateUtils.getBeginLastMonth();
						int reward_hp = _getValue(jedis13, key + "reward_log"+lastMonth);
						objLine.putInt("reward_tongji", reward_hp);
						// 上交给到盟主的点数
						String lastMonth1 = ":m" + DateUtils.getBeginLastMonth();
						String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId, tagUid, uid);
						int reward_hp1 = _getValue(jedis13, key1 + lastMonth1);
						objLine.putInt("reward_hp", reward_hp1);
					}
					temp.addTObject(objLine);
				}
			}
		} finally {
			jedis13.close();
		}
		obj.putTArray("members", temp);
		obj.putInt("limit", limit);
		return obj;
	}

	/**
	 * Lists the members whose ids are in the "gods" set but are not keys of the "gods_special"
	 * hash, one page at a time, with getMemberData figures. It also sums total_win_self over all
	 * of those ids, regardless of paging.
	 */
	public static ITObject getXingYunHaoMember(int groupId, int limit, int num, int timeType, int beginTime,
			int endTime)throws Exception {
		ITObject obj = TObject.newInstance();
		String limitSql = String.format("limit %s,%s", limit, num);
		//获取机器人
		String strGodsList = null;
		Set<String> godsList = Redis.use("group1_db1").smembers("gods");
		Map<String, String> mapString = Redis.use("group1_db1").hgetAll("gods_special");
		for (Map.Entry<String, String> entry : mapString.entrySet()) {
			String strPlayerId = entry.getKey();
			godsList.remove(strPlayerId);
		}
		// allList keeps every remaining id, so the win total also covers members outside the
		// requested page.
		List<String> allList = new ArrayList<String>();
		allList.addAll(godsList);
		// With no remaining ids, strGodsList stays null and String.format writes it as "null".
		// "uid in (null)" then matches no row, so members comes back empty and all_total_win is 0.
		for (String mem : godsList) {
			if (strGodsList == null) {
				strGodsList = mem;
			} else {
				strGodsList = strGodsList + "," + mem;
			}
		}
		String sql = String.format(
				"SELECT uid, partnerLev FROM group_member WHERE groupId = %s and uid in (%s) GROUP BY uid %s",
				groupId, strGodsList, limitSql);
		// 子成员信息
		ITArray temp = TArray.newInstance();
		int allTotalWin = 0;
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		// 消耗的HP
		Jedis jedis13 = Redis.use("group1_db13").getJedis();
		try {
			for (int i = 0; i < list.size(); i++) {
				ITObject objLine = list.getTObject(i);
				if (objLine.containsKey("uid")) {
					int tagUid = objLine.getInt("uid");
					AccountBean acc = AccountCache.getAccount(tagUid);
					objLine.putString("nick", acc.nick);
					// 往下推返利点数量
					getMemberData(jedis13, tagUid, objLine, groupId, timeType, beginTime, endTime, false, false);
					temp.addTObject(objLine);
				}
			}
			
			// Each id's daily counters are summed over the window; a window shorter than one day
			// reads no keys and leaves the total at 0.
			for(String user : allList) {
				String key = String.format("g{%s}:m%s:", groupId, user);
				int total_win = _getCountValue(jedis13, key + "total_win_self", beginTime, endTime);
				allTotalWin += total_win;
			}
			
		} finally {
			jedis13.close();
		}
		obj.putTArray("members", temp);
		obj.putInt("limit", limit);
		obj.putLong("all_total_win", allTotalWin);
		return obj;
	}
	
	/**
	 * 获取队伍统计信息.
	 * 
	 * @param groupId
	 * @param uid
	 * @param rootUid
	 * @param limit
	 * @param num
	 * @return
	 * @throws Exception
	 */
	public static ITObject getPartnerStatMember(int groupId, int uid, int rootUid , int limit, int num, int timeType, int beginTime,
			int endTime) throws Exception {
		ITObject obj = TObject.newInstance();
		String limitSql = String.format("limit %s,%s", limit, num);
		String sql = String.format(
				"SELECT uid, partnerLev FROM group_member WHERE groupId = %s and (parentId=%s or uid = %s) and partnerLev > 0 GROUP BY uid %s",
				groupId, uid, uid, limitSql);
		///子成员信息
		ITArray temp = TArray.newInstance();
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		// 消耗的HP
		Jedis jedis13 = Redis.use("group1_db13").getJedis();
		try {
			for (int i = 0; i < list.size(); i++) {
				ITObject objLine = list.getTObject(i);
				if (objLine.containsKey("uid")) {
					int tagUid = objLine.getInt("uid");
					AccountBean acc = AccountCache.getAccount(tagUid);
					// AccountCache may return null here, in which case the row gets an empty nick.
					objLine.putString("nick", acc==null?"":acc.nick);
					//往下推返利点数量
					if(tagUid != uid) {
						getMemberData(jedis13, tagUid, objLine, groupId, timeType, beginTime, endTime, false, true);
					} else {
						getDirectMemberData(jedis13, tagUid, objLine, groupId, timeType, beginTime, endTime);
					}
					if(tagUid == uid) {//自己
					    // For the caller's own row on timeType 0, only reward_tongji is written,
					    // from the daily d_reward counters. No reward_hp is written in that case.
					    if(timeType == 0){ //今天 
							String tmpKey = String.format("g{%s}:m%s:", groupId, tagUid);
							int reward_hp = _getCountValue(jedis13, tmpKey+ "d_reward", beginTime, endTime);
							objLine.putInt("reward_tongji", reward_hp);
						} else if (timeType == 1) {//本月
							String key = String.format("g{%s}:m%s:", groupId, tagUid);
							String curMonth = ":m" + DateUtils.getBeginMonth();
							int reward_hp = _getValue(jedis13, key + "reward_log"+curMonth);
							objLine.putInt("reward_tongji", reward_hp);
							// 上交给到盟主的点数
							String curMonth1 = ":m" + DateUtils.getBeginMonth();
							String key1 = String.format("g{%s}:m%s:d_reward", groupId, tagUid);
							int reward_hp1 = _getValue(jedis13, key1 + curMonth1);
							objLine.putInt("reward_hp", reward_hp1);
						} else if (timeType == 2) {//上月
							String key = String.format("g{%s}:m%s:", groupId, tagUid);
							String lastMonth = ":m" + DateUtils.getBeginLastMonth();
							int reward_hp = _getValue(jedis13, key + "reward_log"+lastMonth);
							objLine.putInt("reward_tongji", reward_hp);
							// 上交给到盟主的点数
							String lastMonth1 = ":m" + DateUtils.getBeginLastMonth();
							String key1 = String.format("g{%s}:m%s:d_reward", groupId, tagUid);
							int reward_hp1 = _getValue(jedis13, key1 + lastMonth1);
							objLine.putInt("reward_hp", reward_hp1);
						}
					} else {
						 // For a child on timeType 0, reward_tongji starts as the child's own
						 // d_reward total. It is replaced by the summed d_reward of the child's
						 // direct children when that sum is non-zero. A child with d_reward 50
						 // whose children total 120 shows 120; if they total 0, it shows 50.
						 if(timeType == 0){ //今天 
							    String tmpKey = String.format("g{%s}:m%s:", groupId, tagUid);
								int reward_hp = _getCountValue(jedis13, tmpKey + "d_reward", beginTime, endTime);
								objLine.putInt("reward_tongji", reward_hp);
								//下承关系用户信息
								String undersql = "select * from group_member gm,account a where a.id=gm.uid and gm.parentId="+tagUid;
								ITArray arr = DataBase.use().executeQueryByTArray(undersql);
								int under_round = 0; 
								int under_win = 0; 
								int under_total_win = 0; 
								int under_reward_hp = 0;
								if(arr.size() > 0 ) {
									for (int ii = 0; ii < arr.size(); ii++) {
										ITObject underData = arr.getTObject(ii);
										String underKey = String.format("g{%s}:m%s:", groupId, underData.getInt("uid"));
										under_round += _getCountValue(jedis13,underKey+"round_log", beginTime, endTime);
										under_win += _getCountValue(jedis13,underKey+"valid_round", beginTime, endTime);
										under_reward_hp += _getCountValue(jedis13,underKey+"d_reward", beginTime, endTime);
									}
									//总返利金额累计
									if(under_reward_hp != 0)
									reward_hp = under_reward_hp;
								} else {
									//总返利金额累计
									objLine.putLong("reward_tongji", reward_hp);
								}
								// This putLong replaces the int written earlier under the same
								// key, so reward_tongji is stored as a long in this branch and as
								// an int in the others.
								objLine.putLong("reward_tongji", reward_hp);
						} else if (timeType == 1) {//本月
							String key = String.format("g{%s}:m%s:", groupId, tagUid);
							String curMonth = ":m" + DateUtils.getBeginMonth();
							int reward_hp = _getValue(jedis13, key + "reward_log"+curMonth);
							objLine.putInt("reward_tongji", reward_hp);
							// 上交给到盟主的点数
							String curMonth1 = ":m" + DateUtils.getBeginMonth();
							String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId, tagUid, uid);
							int reward_hp1 = _getValue(jedis13, key1 + curMonth1);
							objLine.putInt("reward_hp", reward_hp1);
						} else if (timeType == 2) {//上月
							String key = String.format("g{%s}:m%s:", groupId, tagUid);
							String lastMonth = ":m" + DateUtils.getBeginLastMonth();
							int reward_hp = _getValue(jedis13, key + "reward_log"+lastMonth);
							objLine.putInt("reward_tongji", reward_hp);
							// 上交给到盟主的点数
							String lastMonth1 = ":m" + DateUtils.getBeginLastMonth();
							String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId, tagUid, uid);
							int reward_hp1 = _getValue(jedis13, key1 + lastMonth1);
							objLine.putInt("reward_hp", reward_hp1);
						}
					}
					temp.addTObject(objLine);
				}
			}
		} finally {
			jedis13.close();
		}
		obj.putTArray("members", temp);
		obj.putInt("limit", limit);
		return obj;
	}

	/**
	 * 获取指定成员信息.
	 * 
	 * @param groupId
	 * @param uid
	 * @param rootUid
	 * @param tagId
	 * @param limit
	 * @param num
	 * @param timeType
	 * @param beginTime
	 * @param endTime
	 * @return
	 * @throws Exception
	 */
	public static ITObject findPartnerStatMember(int groupId, int uid, int rootUid , int tagId ,int limit, int num, int timeType, int beginTime,
			int endTime) throws Exception {
		ITObject obj = TObject.newInstance();
		String limitSql = String.format("limit %s,%s", limit, num);
		String sql = String.format(
				"SELECT uid, partnerLev FROM group_member WHERE groupId = %s and (parentId=%s or uid = %s) and partnerLev > 0 and uid=%s GROUP BY uid %s",
				groupId, uid, uid, tagId, limitSql);
		//子成员信息
		ITArray temp = TArray.newInstance();
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		// 消耗的HP
		Jedis jedis13 = Redis.use("group1_db13").getJedis();
		try {
			for (int i = 0; i < list.size(); i++) {
				ITObject objLine = list.getTObject(i);
				if (objLine.containsKey("uid")) {
					int tagUid = objLine.getInt("uid");
					AccountBean acc = AccountCache.getAccount(tagUid);
					objLine.putString("nick", acc.nick);
					//往下推返利点数量
					if(tagUid != uid) {
						getMemberData(jedis13, tagUid, objLine, groupId, timeType, beginTime, endTime, false, true);
					} else {
						getDirectMemberData(jedis13, tagUid, objLine, groupId, timeType, beginTime, endTime);
					}
					if(tagUid == uid) {//自己
					    // On timeType 0 the caller's own row takes reward_tongji from reward_log
					    // and reward_hp from d_reward, whereas getPartnerStatMember uses d_reward
					    // for reward_tongji in this case.
					    if(timeType == 0){ //今天 
							String tmpKey = String.format("g{%s}:m%s:", groupId, tagUid);
							int reward_hp = _getCountValue(jedis13, tmpKey+ "reward_log", beginTime, endTime);
							objLine.putInt("reward_tongji", reward_hp);
							
							String key = String.format("g{%s}:m%s:d_reward", groupId, tagUid);
							int reward_hp1 = _getCountValue(jedis13, key, beginTime, endTime);
							objLine.putInt("reward_hp", reward_hp1);
						} else if (timeType == 1) {//本月
							String key = String.format("g{%s}:m%s:", groupId, tagUid);
							String curMonth = ":m" + DateUtils.getBeginMonth();
							int reward_hp = _getValue(jedis13, key + "reward_log"+curMonth);
							objLine.putInt("reward_tongji", reward_hp);
							// 上交给到盟主的点数
							String curMonth1 = ":m" + DateUtils.getBeginMonth();
							String key1 = String.format("g{%s}:m%s:d_reward", groupId, tagUid);
							int reward_hp1 = _getValue(jedis13, key1 + curMonth1);
							objLine.putInt("reward_hp", reward_hp1);
						} else if (timeType == 2) {//上月
							String key = String.format("g{%s}:m%s:", groupId, tagUid);
							String lastMonth = ":m" + DateUtils.getBeginLastMonth();
							int reward_hp = _getValue(jedis13, key + "reward_log"+lastMonth);
							objLine.putInt("reward_tongji", reward_hp);
							// 上交给到盟主的点数
							String lastMonth1 = ":m" + DateUtils.getBeginLastMonth();
							String key1 = String.format("g{%s}:m%s:d_reward", groupId, tagUid);
							int reward_hp1 = _getValue(jedis13, key1 + lastMonth1);
							objLine.putInt("reward_hp", reward_hp1);
						}
					} else {
						 if(timeType == 0){ //今天 
							// reward_tongji sums reward_log over every id that
							// Utility.getChildParentList returns for tagUid. It falls back to
							// tagUid's own d_reward when that sum is 0, so with a sum of 0 and
							// d_reward 30 the row shows 30.
							List<Integer> listParent = Utility.getChildParentList(groupId, tagUid, true);
							long reward_hp_total = 0;
							//上级总和
							for(Integer parId : listParent) {
								String tmpKey = String.format("g{%s}:m%s:", groupId, parId);
								int reward_hp = _getCountValue(jedis13, tmpKey + "reward_log", beginTime, endTime);
								reward_hp_total += reward_hp;
							}
							//本人返利总和
							String key = String.format("g{%s}:m%s:d_reward", groupId, tagUid);
							int reward_hp = _getCountValue(jedis13, key, beginTime, endTime);
							// This reward_hp is replaced a few lines below by the reward_log_to
							// amount recorded for uid; only that later value reaches the client.
							objLine.putInt("reward_hp", reward_hp);
							//返利累计金额
							if(reward_hp_total == 0) {
								reward_hp_total = reward_hp;
							}
							objLine.putInt("reward_tongji", (int)reward_hp_total);
							// 上交给到盟主的点数
							String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId, tagUid, uid);
							int reward_hp1 = _getCountValue(jedis13, key1, beginTime, endTime);
							objLine.putInt("reward_hp", reward_hp1);
						} else if (timeType == 1) {//本月
							String key = String.format("g{%s}:m%s:", groupId, tagUid);
							String curMonth = ":m" + DateUtils.getBeginMonth();
							int reward_hp = _getValue(jedis13, key + "reward_log"+curMonth);
							objLine.putInt("reward_tongji", reward_hp);
							// 上交给到盟主的点数
							String curMonth1 = ":m" + DateUtils.getBeginMonth();
							String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId, tagUid, uid);
							int reward_hp1 = _getValue(jedis13, key1 + curMonth1);
							objLine.putInt("reward_hp", reward_hp1);
						} else if (timeType == 2) {//上月
							String key = String.format("g{%s}:m%s:", groupId, tagUid);
							String lastMonth = ":m" + DateUtils.getBeginLastMonth();
							int reward_hp = _getValue(jedis13, key + "reward_log"+lastMonth);
							objLine.putInt("reward_tongji", reward_hp);
							// 上交给到盟主的点数
							String lastMonth1 = ":m" + DateUtils.getBeginLastMonth();
							String key1 = String.format("g{%s}:m%s:reward_log_to:par%s", groupId, tagUid, uid);
							int reward_hp1 = _getValue(jedis13, key1 + lastMonth1);
							objLine.putInt("reward_hp", reward_hp1);
						}
					}
					temp.addTObject(objLine);
				}
			}
		} finally {
			jedis13.close();
		}
		obj.putTArray("members", temp);
		obj.putInt("limit", limit);
		return obj;
	}
	
	
	
	/**
	 * Returns one page of partner rows. Each row has total (the number of members whose parentId
	 * is that row's uid) and getMemberData's team-wide figures, including reward_hp. A caller with
	 * lev below 3 sees every partnerLev 1 member; others see themselves and their direct partner
	 * children.
	 */
	public static ITObject getPartnerStat(int groupId, int uid, int limit, int num,
			int timeType, int beginTime, int endTime) throws Exception {

		ITObject obj = TObject.newInstance();

		GroupMemberBean gmb = GroupCache.getMember(groupId, uid);

		int lev = gmb.lev;
		boolean mgr = lev < 3;
		
		ITArray list = null;
		String limitSql = String.format("limit %s,%s", limit, num);
		
		if (mgr) {
			String sql = String.format(
					"SELECT A.uid,A.partnerLev, A.autoscore,(SELECT COUNT(uid) FROM group_member B where B.groupId = %s AND B.parentId = A.uid) AS total FROM group_member AS A where A.groupId= %s and A.partnerLev=1 %s",
					groupId, groupId, limitSql);
			list = DataBase.use().executeQueryByTArray(sql);
		} else {
			String sql = String.format(
					"SELECT A.uid,A.partnerLev, A.autoscore, (SELECT COUNT(uid) FROM group_member B where B.groupId = %s AND B.parentId = A.uid) AS total FROM group_member AS A where A.groupId= %s and (A.parentId=%s or A.uid=%s) AND A.partnerLev >0 %s",
					groupId, groupId, uid, uid, limitSql);
			list = DataBase.use().executeQueryByTArray(sql);
		}

		// 消耗的HP
		Jedis jedis13 = Redis.use("group1_db13").getJedis();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		try {

			for (int i = 0; i < list.size(); i++) {
				ITObject objLine = list.getTObject(i);
				int tagUid = objLine.getInt("uid");
				AccountBean acc = AccountCache.getAccount(tagUid);
				if (acc != null) {
					objLine.putString("nick", acc.nick);
				}
				getMemberData(jedis13, tagUid, objLine, groupId, timeType, beginTime, endTime, true, true);
			}
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			jedis13.close();
			jedis10.close();
		}

		obj.putTArray("members", list);
		obj.putInt("limit", limit);
		return obj;
	}

	/**
	 * Like getPartnerStat, but for one member tagId. A caller with lev below 3 may read any
	 * member. Any other caller reading someone else must appear in tagId's parent chain, else
	 * WebException 1014 is thrown before the row query.
	 */
	public static ITObject findPartnerStat(int groupId, int uid, int tagId, int limit, int num,
			int timeType, int beginTime, int endTime) throws Exception {

		ITObject obj = TObject.newInstance();

		GroupMemberBean gmb = GroupCache.getMember(groupId, uid);

		int lev = gmb.lev;
		boolean mgr = lev < 3;
		
		ITArray list = null;
		String limitSql = String.format("limit %s,%s", limit, num);
		
		if (mgr) {
			String sql = String.format(
					"SELECT A.uid,A.partnerLev, A.autoscore,(SELECT COUNT(uid) FROM group_member B where B.groupId = %s AND B.parentId = A.uid) AS total FROM group_member AS A where A.groupId= %s and A.uid=%s %s",
					groupId, groupId, tagId, limitSql);
			list = DataBase.use().executeQueryByTArray(sql);
		} else {
			if(uid != tagId) {
				Jedis jedis10 = Redis.use("group1_db10").getJedis();
				try {
					// The check passes only when the returned list is non-null and contains uid.
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
					if (par_list == null || !par_list.contains(uid)) {
						throw new WebException(1014);
					}
				} finally {
					jedis10.close();
				}
			}
			String sql = String.format(
					"SELECT A.uid,A.partnerLev, A.autoscore, (SELECT COUNT(uid) FROM group_member B where B.groupId = %s AND B.parentId = A.uid) AS total FROM group_member AS A where A.groupId= %s AND A.uid=%s %s",
					groupId, groupId, tagId, limitSql);
			list = DataBase.use().executeQueryByTArray(sql);
		}

		// 消耗的HP
		Jedis jedis13 = Redis.use("group1_db13").getJedis();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		try {

			for (int i = 0; i < list.size(); i++) {
				ITObject objLine = list.getTObject(i);
				int tagUid = objLine.getInt("uid");
				AccountBean acc = AccountCache.getAccount(tagUid);
				objLine.putString("nick", acc==null?"":acc.nick);
				getMemberData(jedis13, tagUid, objLine, groupId, timeType, beginTime, endTime, true, true);
			}
		} finally {
			jedis13.close();
			jedis10.close();
		}

		obj.putTArray("members", list);
		obj.putInt("limit", limit);
		return obj;
	}
	
	/**
	 * Fills param with a member's round, win and reward figures for a period, and with "hpall"
	 * from GroupService.getAllHpCache. timeType 0 sums daily counters over beginTime..endTime; 1
	 * and 2 read month keys; other values write nothing. total picks team-wide keys (no suffix) or
	 * own-only keys ("_self"), and rewardHP decides whether the month branches write reward_hp.
	 * Redis values are then overridden by team_round_stat_day sums where those sums are positive,
	 * or non-zero for win_score.
	 */
	public static void getMemberData(Jedis jedis, int uid,
			ITObject param, int groupId, int timeType, int beginTime,
			int endTime, boolean rewardHP, boolean total) throws Exception {

		GroupCache.getGroup(groupId);

		String key = String.format("g{%s}:m%s:", groupId, uid);
		String self = total?"":"_self";
		if (timeType == 0) {
			long reward_hp_total = 0;
			String uidkey = String.format("g{%s}:m%s:d_reward", groupId, uid);
			int reward_hp = _getCountValue(jedis, uidkey, beginTime, endTime);
			param.putLong("reward_hp", reward_hp);
			int valid_round = _getCountValue(jedis, key + "valid_round" + self,
					beginTime, endTime);
			// win_round counts the days in the window whose team-wide valid_round key holds a
			// value, rather than summing them. Values 5, missing and 3 over three days give 2. It
			// ignores the self suffix.
			int win_round = _getCountNumValue(jedis, key + "valid_round",
					beginTime, endTime);
			param.putInt("win_round", win_round);
			int total_round = _getCountValue(jedis,
					key + "round_log" + self, beginTime, endTime);
			int total_win = _getCountValue(jedis, key + "total_win" + self,
					beginTime, endTime);
			//真实数据
			String roundSql = "select ifnull(sum(round_cnt),0) round_cnt,ifnull(sum(bigwin_cnt),0) bigwin_cnt,ifnull(sum(win_score),0) win_score,ifnull(sum(round_reward),0) round_reward from team_round_stat_day where uid="+uid +" and stat_day>="+beginTime+" and stat_day<"+endTime;
			log.info("roundSql:"+roundSql);
			ITArray roundArr = DataBase.use().executeQueryByTArray(roundSql);
			if(roundArr.size() > 0) {
				ITObject userData = roundArr.getTObject(0);
				// Each SQL sum replaces the Redis value only when positive (win_score when
				// non-zero). The exception is valid_round, which becomes 0 whenever bigwin_cnt is
				// 0. A Redis total_round of 12 with round_cnt 0 stays 12, while round_cnt 15 makes
				// it 15.
				total_round = userData.getDouble("round_cnt").intValue() > 0?userData.getDouble("round_cnt").intValue():total_round;
				valid_round = userData.getDouble("bigwin_cnt").intValue() > 0?userData.getDouble("bigwin_cnt").intValue():0;
				total_win = userData.getDouble("win_score").intValue() != 0?userData.getDouble("win_score").intValue():total_win;
				reward_hp = userData.getDouble("round_reward").intValue() > 0?userData.getDouble("round_reward").intValue():reward_hp;
			}
			//获取下级成员的数据
			String sql = "select * from group_member gm,account a where a.id=gm.uid and gm.parentId="+uid;
			ITArray arr = DataBase.use().executeQueryByTArray(sql);
			int under_round = 0; 
			int under_win = 0; 
			int under_total_win = 0; 
			int under_reward_hp = 0;
			int xipai_hp_cost = 0;
			
			if(arr.size() > 0 ) {
				for (int i = 0; i < arr.size(); i++) {
					ITObject underData = arr.getTObject(i);
					String underKey = String.format("g{%s}:m%s:", groupId, underData.getInt("uid"));
		
					under_win += _getCountValue(jedis,underKey+"valid_round", beginTime, endTime);
					under_reward_hp += _getCountValue(jedis,underKey+"d_reward", beginTime, endTime);
				}
				//总返利金额累计
				if(under_reward_hp != 0)
				reward_hp = under_reward_hp;
			} else {
				//总局数
				param.putInt("total_round", total_round);
				//总返利金额累计
				param.putLong("reward_hp", reward_hp);
			}
			//洗牌金额缓存数据key
			String cost_str = jedis.get("g{"+groupId+"}:m"+uid+":xipai_cost:d"+beginTime);
			int xipai_cost = cost_str == null?0:Integer.parseInt(cost_str);
			
			//总赢分
			param.putInt("total_win", total_win - xipai_cost);
			//总局数
			param.putInt("total_round", total_round);
			//有效局数
			param.putInt("valid_round", valid_round);
			//返利
			param.putLong("reward_hp", reward_hp);
	
			param.putTObject("hpall", GroupService.getAllHpCache(groupId, uid, 30));
			
		} else if (timeType == 1) {
			// Month keys append ":m" and the month start, e.g. key + "valid_round_self:m" + month
			// start. reward_hp is written only when rewardHP is true.
			String curMonth = ":m" + DateUtils.getBeginMonth();
			if (rewardHP) {
				//本月返利
				int reward_hp = _getValue(jedis, key + "reward_log"
						+ curMonth);
				param.putInt("reward_hp", reward_hp);
			}
			int win_round = _getNumValue(jedis, key + "valid_round"
					+ self + curMonth);
			int valid_round = _getValue(jedis, key + "valid_round" + self
					+ curMonth);
			int total_round = _getValue(jedis,
					key + "round_log" + self + curMonth);
			int total_win = _getValue(jedis, key + "total_win" + self
					+ curMonth);
		
			//洗牌金额缓存数据key
			String cost_str = jedis.get("g{"+groupId+"}:m"+uid+":xipai_cost:d"+beginTime);
			int xipai_cost = cost_str == null?0:Integer.parseInt(cost_str);	
			
			//真实数据
			String roundSql = "select ifnull(sum(round_cnt),0) round_cnt,ifnull(sum(bigwin_cnt),0) bigwin_cnt,ifnull(sum(win_score),0) win_score,ifnull(sum(round_reward),0) round_reward from team_round_stat_day where uid="+uid +" and stat_day>="+beginTime+" and stat_day<"+endTime;
			ITArray roundArr = DataBase.use().executeQueryByTArray(roundSql);
			if(roundArr.size() > 0) {
				ITObject userData = roundArr.getTObject(0);
				total_round = userData.getDouble("round_cnt").intValue() > 0?userData.getDouble("round_cnt").intValue():total_round;
				valid_round = userData.getDouble("bigwin_cnt").intValue() > 0?userData.getDouble("bigwin_cnt").intValue():0;
				total_win = userData.getDouble("win_score").intValue() != 0?userData.getDouble("win_score").intValue():total_win;
			}
			
			param.putInt("valid_round", valid_round);
			param.putInt("total_round", total_round);
			param.putInt("win_round", win_round);
			param.putInt("total_win", total_win - xipai_cost);
			
			param.putTObject("hpall", GroupService.getAllHpCache(groupId, uid, 30));
			
		} else if (timeType == 2) {
			String lastMonth = ":m" + DateUtils.getBeginLastMonth();
			if (rewardHP) {
				int reward_hp = _getValue(jedis, key + "reward_log"
						+ lastMonth);
				param.putInt("reward_hp", reward_hp);
			}
			int win_round = _getNumValue(jedis, key + "valid_round"
					+ self + lastMonth);
			int valid_round = _getValue(jedis, key + "valid_round" + self
					+ lastMonth);
			int total_round = _getValue(jedis,
					key + "round_log" + self + lastMonth);
			int total_win = _getValue(jedis, key + "total_win" + self
					+ lastMonth);
			
			//洗牌金额缓存数据key
			String cost_str = jedis.get("g{"+groupId+"}:m"+uid+":xipai_cost:d"+beginTime);
			int xipai_cost = cost_str == null?0:Integer.parseInt(cost_str);		
			
			//真实数据
			String roundSql = "select ifnull(sum(round_cnt),0) round_cnt,ifnull(sum(bigwin_cnt),0) bigwin_cnt,ifnull(sum(win_score),0) win_score,ifnull(sum(round_reward),0) round_reward from team_round_stat_day where uid="+uid +" and stat_day>="+beginTime+" and stat_day<"+endTime;
			ITArray roundArr = DataBase.use().executeQueryByTArray(roundSql);
			if(roundArr.size() > 0) {
				ITObject userData = roundArr.getTObject(0);
				total_round = userData.getDouble("round_cnt").intValue() > 0?userData.getDouble("round_cnt").intValue():total_round;
				valid_round = userData.getDouble("bigwin_cnt").intValue() > 0?userData.getDouble("bigwin_cnt").intValue():0;
				total_win = userData.getDouble("win_score").intValue() != 0?userData.getDouble("win_score").intValue():total_win;
			}
			
			param.putInt("total_win", total_win - xipai_cost);
			param.putInt("total_round", total_round);
			param.putInt("valid_round", valid_round);
			param.putInt("win_round", win_round);

			param.putTObject("hpall", GroupService.getAllHpCache(groupId, uid, 30));
		}
	}
	
	//获取团队队伍列表
	public static List<Integer> getMemberLogList(int groupId, int uid, boolean self) {
		String pl_key = String.format("g{%s}:member_list:%s", groupId, uid);
		Set<String> child_list = Redis.use("group1_db10").smembers(pl_key);
		
		List<Integer> list = new ArrayList<Integer>();
		if(self) {
			list.add(uid);
		}
		for(String str:child_list) {
			list.add(Integer.parseInt(str));
		}
		
		return list;
	}
	
	/**
	 * Reads the "d_"-prefixed counters (d_valid_round, d_round_log, d_total_win) of one member,
	 * without SQL overrides, xipai deduction, reward or hpall. timeType 0 sums days over the
	 * window, 1 and 2 read month keys, and other values write nothing.
	 */
	private static void getDirectMemberData(Jedis jedis,
			int uid, ITObject param, int groupId, int timeType, int beginTime,
			int endTime) {

		String key = String.format("g{%s}:m%s:", groupId, uid);
		if (timeType == 0) {

			int valid_round = _getCountValue(jedis, key + "d_valid_round",
					beginTime, endTime);
			param.putInt("valid_round", valid_round);
			// win_round counts the days that have a d_valid_round value, while valid_round sums
			// those values.
			int win_round = _getCountNumValue(jedis, key + "d_valid_round"
					, beginTime, endTime);
			param.putInt("win_round", win_round);

			int total_round = _getCountValue(jedis, key + "d_round_log"
					, beginTime, endTime);
			param.putInt("total_round", total_round);

			int total_win = _getCountValue(jedis, key + "d_total_win"
					 , beginTime, endTime);
			
			param.putInt("total_win", total_win);
			
		} else if (timeType == 1) {
			String curMonth = ":m" + DateUtils.getBeginMonth();

			int valid_round = _getValue(jedis, key + "d_valid_round"
					+ curMonth);
			param.putInt("valid_round", valid_round);

			int win_round = _getNumValue(jedis, key + "d_valid_round"
					 + curMonth);
			param.putInt("win_round", win_round);

			int total_round = _getValue(jedis, key + "d_round_log"
					 + curMonth);

			param.putInt("total_round", total_round);

			int total_win = _getValue(jedis, key + "d_total_win"
					+ curMonth);
			param.putInt("total_win", total_win);
			
		} else if (timeType == 2) {
			String lastMonth = ":m" + DateUtils.getBeginLastMonth();

			int valid_round = _getValue(jedis, key + "d_valid_round" 
					+ lastMonth);
			param.putInt("valid_round", valid_round);

			int win_round = _getNumValue(jedis, key + "d_valid_round"
					+ lastMonth);
			param.putInt("win_round", win_round);

			int total_round = _getValue(jedis, key + "d_round_log"
					+ lastMonth);

			param.putInt("total_round", total_round);

			int total_win = _getValue(jedis, key + "d_total_win"
					 + lastMonth);
			
			param.putInt("total_win", total_win);
		}

	}

	/**
	 * Returns one page of per-member rows (win, round, score, pump, hp, lev, partnerLev) for a day
	 * window, limited to members with rounds in it. A positive qid picks one member after an
	 * access check. Otherwise a positive partnerId limits rows to that partner's team. With
	 * neither, every member of the group is eligible.
	 */
	public static ITObject getMemberStat(int groupId, int uid, int qid, int partnerId, int limit, int num,
			int timeType, int beginTime, int endTime, int sortType) throws Exception {

		ITObject obj1 = TObject.newInstance();

		String qid_sql = "";
		
		if (qid > 0) {
			GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
			if (mng_bean == null) {
				throw new WebException(1002);
			}

			int mgn_partner = mng_bean.partnerLev;
			int mgn_lev = mng_bean.lev;

			// A lev 3 member with partnerLev 0 may not query another member and gets WebException
			// 1024. A lev 3 partner must be in qid's parent chain unless it is querying itself,
			// else it gets 1014.
			if (mgn_lev == 3 && mgn_partner == 0) {
				throw new WebException(1024);
			}

			if (mgn_lev == 3) {
				Jedis jedis10 = Redis.use("group1_db10").getJedis();
				try {
					List<Integer> par_list = Utility.getMemberParents(jedis10,
							groupId, qid, false);
					if ((par_list == null || !par_list.contains(uid))
							&& qid != uid) {
						throw new WebException(1014);
					}
				} finally {
					jedis10.close();
				}
			}

			qid_sql = " AND A.uid=" + qid;

		} else if (partnerId > 0) {

			String ugm_key = GroupMemberCache.genKey(groupId, partnerId);
			// partnerId's lev is read straight from its Redis hash; a missing lev makes mgr false.
			String lev = Redis.use("group1_db10").hget(ugm_key, "lev");
			boolean mgr = StringUtil.isNotEmpty(lev) && Integer.parseInt(lev) < 3;
		
			// p is the comma list returned by Utility.getChildParentSql. When mgr is true, ",0" is
			// appended so rows with parentId 0 also match. The filter is skipped for a mgr partner
			// of lev 1 and applied otherwise: lev 2 filters with 0 included, and lev 3 filters
			// without it.
			String p = Utility.getChildParentSql(groupId, partnerId, true);
			if (mgr) {
				p = p + ",0";
			}
			
			if (!mgr || Integer.parseInt(lev) > 1) {
				qid_sql = String.format(" AND (A.parentId in(%s) or A.uid = %s)", p, partnerId);
			}
			GroupBean gb = GroupCache.getGroup(groupId);
			// When the group owner looks at its own team, any filter built above is dropped and
			// every member is eligible.
			if (gb.owner == uid && partnerId == gb.owner) {
				qid_sql = "";
			}
		}

		// Unlike getPersonRecords, today ends at DateUtils.getEndDay here, and the SQL uses TIME <
		// endTime throughout.
		if (timeType == 0) {
			beginTime = DateUtils.getBeginDay();
			endTime = DateUtils.getEndDay();
		} else if (timeType == 1) {
			beginTime = DateUtils.getBeginDay() - 86400;
			endTime = DateUtils.getBeginDay();
		} else if (timeType == 2) {
			beginTime = DateUtils.getBeginDay() - 86400 * 2;
			endTime = DateUtils.getBeginDay() - 86400;
		}
		
		//默认赢分逆序
		String order_sql = "ORDER BY win DESC ";
		// sortType picks a column as (sortType - 1) / 2 and a direction by parity. 1 is score
		// DESC, 2 score ASC, 3 round DESC, 6 win ASC and 7 pump DESC. Values above 8 index past
		// the list and throw IndexOutOfBoundsException, while 0 or below keeps win DESC.
		if (sortType > 0 ) {
			ArrayList<String> tempSortList = new ArrayList<String>();
			tempSortList.add("score");
			tempSortList.add("round");
			tempSortList.add("win");
			tempSortList.add("pump");//待定
			order_sql = String.format(" ORDER BY %s %s ", tempSortList.get((sortType-1)/2), sortType%2==1?"DESC":"ASC");
		}
		
		// Subquery B sums the member's log rows, C sums reason 7 HP as pump, and D sums reason 18
		// HP, which is added to score. The LEFT JOINs keep members without log rows, but "round >
		// 0" then drops them. order_sql ends with a space because the format puts "limit" straight
		// after it.
		String sql = String.format("SELECT IFNULL(B.win, 0) AS win, IFNULL(B.ROUND, 0) AS round, "
				+ "IFNULL(B.score, 0) + IFNULL(D.reason15_hp, 0) AS score, IFNULL(C.pump, 0) AS pump, "
				+ "A.uid, A.hp, A.lev, A.partnerLev "
				+ "FROM group_member AS A "
				+ "LEFT JOIN("
				+ " SELECT SUM(win) AS win, SUM(ROUND) AS ROUND, SUM(score) AS score, uid"
				+ " FROM group_member_log WHERE groupId = %s AND TIME >= %s AND TIME < %s GROUP BY uid "
				+ ") AS B ON A.uid = B.uid "
				+ "LEFT JOIN("
				+ " SELECT IFNULL(SUM(hp), 0) AS pump, uid FROM group_hp_log "
				+ " WHERE gid = %s AND TIME >= %s AND TIME < %s AND reason = %s GROUP BY uid "
				+ ") AS C ON A.uid = C.uid "
				+ "LEFT JOIN ("
				+ " SELECT SUM(hp) AS reason15_hp,uid FROM group_hp_log WHERE gid = %s AND TIME >= %s AND TIME < %s "
				+ " AND reason = %s GROUP BY uid "
				+ ") AS D ON A.uid = D.uid "
				+ "WHERE A.groupId = %s  AND round > 0 %s GROUP BY A.uid %slimit %s,%s",
				groupId, beginTime, endTime, groupId, beginTime, endTime, 7, groupId, beginTime, endTime, 18, groupId,
				qid_sql, order_sql, limit, num);
		
		
		ITArray arr = DataBase.use().executeQueryByTArray(sql); 
		if (arr.size() > 0) {
			
			Jedis jedis13 = Redis.use("group1_db13").getJedis();
			
			try {
				String strtmp = "";
				for (int i = 0; i < arr.size(); i++) {
					ITObject obj = arr.getTObject(i);
					AccountBean acc = AccountCache
							.getAccount(obj.getInt("uid"));
					if (acc != null) {
						obj.putString("nick", acc.nick);
					} else {
						obj.putString("nick", "");
					}
					
					// The pump value from the join is replaced per row by a separate sum of reason
					// 7 HP for that uid over the same window, stored as a double. This costs one
					// extra query per returned row.
					strtmp = String.format("SELECT IFNULL(SUM(hp), 0) AS reward_hp from group_hp_log "
							+ "where gid=%s and reason=%s and uid=%s and time >=%s AND time <%s", groupId, 7, obj.getInt("uid"), beginTime, endTime);
					ITArray arrtmp = DataBase.use().executeQueryByTArray(strtmp);
					if(arrtmp.size() > 0){
						obj.putDouble("pump", arrtmp.getTObject(0).getDouble("reward_hp"));
					} else {
						obj.putInt("pump", 0);
					}
				}
			} finally {
				jedis13.close();
			}
		}
		obj1.putTArray("members", arr);
		obj1.putInt("limit", limit);
		return obj1;
	}

	/**
	 * Returns one page of room records in a group, newest first, after deciding whether the caller
	 * may see them. Callers with lev below 3 may see everything. Others may look at a member only
	 * when they are in that member's parent chain or are the member, and never at a member whose
	 * parentId is 0. A refused or unknown qid yields an empty records list rather than an error.
	 */
	public static ITObject getRecords(String platform, int groupId, int limit, int num, int qid, int uid,
			int includeMembers, int timeType, int beginTime, int endTime) throws Exception {

		boolean find = true;
		boolean mgr = true;
		boolean tagIsPartner = false;
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean mng = GroupCache.getMember(groupId, uid);
			int _lev = mng.lev;
			// mgr is true for lev below 3, which skips every target check that follows.
			mgr = _lev < 3;
			if (qid > 0) {
				GroupMemberBean tag = GroupCache.getMember(groupId, qid);
				if (tag != null) {
					
					int parentId = tag.parentId;

					if (!mgr) { // 普通成员只能查看自己队伍的
						if (parentId == 0) {

							find = false;

						} else {

							if (tag.partnerLev > 0) {
								tagIsPartner = true;

							}

							// With includeMembers 0 the chain is taken from the target's parent,
							// so the caller must be above that parent; with 1 it is taken from the
							// target itself.
							List<Integer> par_list = Utility.getMemberParents(jedis10, groupId,
									(includeMembers == 0) ? parentId : qid, true);

							if ((par_list == null || !par_list.contains(uid)) && uid != qid) {
								find = false;
							}
						}
					}
				} else {
					log.info("else find:" + find);
					find = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			throw e;
		} finally {
			jedis10.close();
		}

		ITArray militaryList = TArray.newInstance();

		// When find is false, no query runs and records is an empty list.
		if (find) {
			String where = "";
			// timeType 0 uses the caller's window with both ends inclusive. 1 runs from the start
			// of this month with no upper bound. 2 covers last month up to and including this
			// month's start. Any other value covers three days back through the end of today.
			if (timeType == 0) {
				where = String.format("gid=%s and time>=%s and time<=%s",groupId,beginTime,endTime);
			} else if (timeType == 1) {
				beginTime = DateUtils.getBeginMonth();
				where = String.format("gid=%s and time>=%s",groupId,beginTime);
			} else if (timeType == 2) {
				beginTime = DateUtils.getBeginLastMonth();
				endTime = DateUtils.getBeginMonth();
				where = String.format("gid=%s and time>=%s and time<=%s",groupId,beginTime,endTime);
			} else {
				beginTime = DateUtils.getBeginDay() - 86400*3;
				endTime = DateUtils.getEndDay();
				where = String.format("gid=%s and time>=%s and time<=%s",groupId,beginTime,endTime);
			}
			// Without qid, a caller with lev 3 or above sees records whose parentId is in its own
			// child-parent list or whose uid is its own. With qid and includeMembers 1, a partner
			// target widens the view to that target's team in the same way. Otherwise only the
			// target's own rows are listed.
			if (qid == 0) {
				if (!mgr) {
					String p = Utility.getChildParentSql(groupId, uid, true);
					where += String.format(" and (parentId in(%s) or uid = %s)", p, uid);
				}
			} else {
				if (includeMembers == 1) {
					if (tagIsPartner) {
						String p = Utility.getChildParentSql(groupId, qid, true);
						where += String.format(" and (parentId in(%s) or uid = %s)", p, qid);
					} else {
						where += " and uid=" + qid;
					}
				} else {
					where += " and uid=" + qid;
				}
			}
			String sql = String.format("select rec_key from room_rec_log where %s ORDER BY time desc limit %s,%s", where,
					limit, num);
			ITArray list = DataBase.use().executeQueryByTArray(sql);
			if (list.size() > 0) {
				Jedis jedis5 = Redis.use("group1_db5").getJedis();
				try {
					for (int i = 0; i < list.size(); i++) {
						ITObject tem = list.getTObject(i);
						String rec_key = tem.getString("rec_key");
						ITObject obj = Utility.getMilitaryList(jedis5, rec_key, platform);
						if (obj != null) {
							militaryList.addTObject(obj);
						}
					}
				} finally {
					jedis5.close();
				}
			}
		}
		ITObject obj1 = TObject.newInstance();
		obj1.putTArray("records", militaryList);
		obj1.putInt("limit", limit);
		return obj1;
	}
	
	
	
	
	
	/**
	 * Looks up the records of one room id played in this group since three days before today's
	 * start, for a caller allowed to see at least one of its players. Returns null on a malformed
	 * id, on no match or on refusal. Otherwise it returns a list with duplicates removed.
	 */
	public static ITArray findRecordByRoom(String platform, int groupId, String roomid, int uid) throws Exception {

		// A non-empty room id must be exactly six characters; an empty or null id skips this
		// check.
		if (StringUtil.isNotEmpty(roomid)) {
			if (roomid.length() != 6) {
				return null;
			}
		}

		boolean find = false;
		
		// Three days before today's start, so the lookup covers the last three whole days plus
		// today.
		int time3last = DateUtils.getBeginDay() - 86400 * 3;
		
		String sql = String.format("select rec_key,uid from room_rec_log where gid=%s and roomid='%s' and time>=%s",
				groupId, escapeSql(roomid), time3last);
		// The room id is escaped because it is pasted inside a quoted SQL literal.
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		if (list.size() == 0) {
			return null;
		}

		Jedis jedis10 = Redis.use("group1_db10").getJedis();

		try {

			GroupMemberBean mng = GroupCache.getMember(groupId, uid);
			int _lev = mng.lev;
			boolean mgr = _lev < 3;
			// A caller with lev 3 or above is allowed as soon as one row is its own, or belongs to
			// a member whose parent's chain includes the caller. Rows of members with parentId 0
			// never grant access.
			if (!mgr) {
				for (int i = 0; i < list.size(); i++) {

					ITObject obj = list.getTObject(i);
					int id = obj.getInt("uid");
					if (id == uid) {
						find = true;
						break;
					}
					GroupMemberBean tag = GroupCache.getMember(groupId, id);
					if (tag != null) {
						int par = tag.parentId;
						if (par == 0) {
							continue;
						}
						List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, par, true);

						if (par_list != null && par_list.contains(uid)) {
							find = true;
							break;
						}
					}
				}
			} else {
				find = true;
			}

		} finally {
			jedis10.close();
		}

		if (!find) {
			return null;
		}

		ITArray militaryList = TArray.newInstance();

		Jedis jedis5 = Redis.use("group1_db5").getJedis();

		try {
			for (int i = 0; i < list.size(); i++) {
				String rec_key = list.getTObject(i).getString("rec_key");
				ITObject data = Utility.getMilitaryList(jedis5, rec_key, platform);
				if (data == null) {
					continue;
				}

				// A record is dropped when an earlier entry has a military_id equal to this
				// rec_key and the same create_time, so room rows sharing a rec_key produce one
				// entry.
				boolean flag = true;
				for (int j = 0; j < militaryList.size(); j++) {
					ITObject temp = militaryList.getTObject(j);

					String temp_create_time = temp.getString("create_time");
					String create_time = data.getString("create_time");

					String temp_rec_key = temp.getString("military_id");
					if (temp_rec_key.equals(rec_key) && create_time.equals(temp_create_time)) {
						flag = false;
						break;
					}
				}

				if (flag) {
					militaryList.addTObject(data);
				}
			}

			return militaryList;

		} finally {
			jedis5.close();

		}
	}

	/**
	 * Returns one page of HP log rows for log type 1 to 4, mapped through MGRLOG_TYPE, with t_nick
	 * and m_nick added. Rows can be narrowed by member id qid or by nick fragment tagName. The
	 * window is ten days ending at today's end for lev below 3, and three days for everyone else.
	 */
	public static final ITObject getHpLogMgr(int groupId, int uid, int limit, int num, int type, int qid, String tagName)
			throws Exception {

		GroupMemberBean mng = GroupCache.getMember(groupId, uid);
		
		int beginDay = DateUtils.getBeginDay();
		
		// With today's start D, the wide window begins at D - 777600 and the narrow one at D -
		// 172800; both end at DateUtils.getEndDay.
		int beginTime = beginDay - 86400 * 9;
		
		if(mng.lev >= 3) {
			beginTime = beginDay -86400 * 2;
		}
		long endTime = DateUtils.getEndDay();

		int reason = MGRLOG_TYPE[type - 1];

		String mgr_sql = "";
		String qid_sql = "";

		ITArray arr = null;

		// Types 3 and 4 show only rows whose mgr_id is the caller; types 1 and 2 show rows with
		// any mgr_id.
		if (type > 2) {
			mgr_sql = "and A.mgr_id=" + uid;
			if (!StringUtil.isNotEmpty(tagName) && qid <= 0) {
				String where_sql = String.format(
						"WHERE A.gid = %s and A.reason = %s and A.time>=%s and A.time <=%s %s %s", groupId,
						reason, beginTime, endTime, mgr_sql, qid_sql);
				String sql = String.format("SELECT uid,mgr_id,hp,cur_hp,time FROM group_hp_log as A %s ORDER BY time desc limit %s,%s",
						where_sql, limit, num);
				arr = DataBase.use().executeQueryByTArray(sql);
			} else {
				// When both qid and tagName are given, the qid query fills arr first. The name
				// query, which reuses qid_sql, is then appended, skipping rows whose uid is qid.
				// Each query is paged separately, so the result can hold up to 2 * num rows.
				if (qid > 0) {
					qid_sql = "and A.uid=" + qid;
					String where_sql = String.format(
							"WHERE A.gid = %s and A.reason = %s and A.time>=%s and A.time <=%s %s %s", groupId,
							reason, beginTime, endTime, mgr_sql, qid_sql);
					
					String sql = String.format("SELECT uid,mgr_id,hp,cur_hp,time FROM group_hp_log as A %s ORDER BY time desc limit %s,%s",
							where_sql, limit, num);
					arr = DataBase.use().executeQueryByTArray(sql);
				}
				if (StringUtil.isNotEmpty(tagName)) {
					String where_sql = String.format(
							"WHERE A.gid = %s and A.reason = %s and A.time>=%s and A.time <=%s %s %s", groupId,
							reason, beginTime, endTime, mgr_sql, qid_sql);
					// The nick match uses a RIGHT JOIN on account, and the %% escapes of
					// String.format wrap the escaped tagName in "%...%".
					String sql = String.format("SELECT A.uid,A.mgr_id,A.hp,A.cur_hp,A.time FROM group_hp_log as A RIGHT JOIN account as B ON A.uid = B.id and B.nick like '%%%s%%' %s ORDER BY time desc limit %s,%s",
							escapeSql(tagName), where_sql, limit, num);
					ITArray temp = DataBase.use().executeQueryByTArray(sql);
					if (temp.size() > 0) {
						if (arr == null) {
							arr = temp;
						} else {
							for (int i = 0; i < temp.size(); i++) {
								ITObject mo = temp.getTObject(i);
								// Rows whose uid equals qid are skipped because the qid query has
								// already returned them.
								if (qid > 0 && mo.getInt("uid") == qid) {
									
								} else {
									arr.addTObject(temp.getTObject(i));
								}
							}
						}
					}
				}
			}
		} else {
			if (!StringUtil.isNotEmpty(tagName) && qid <= 0) {
				String where_sql = String.format(
						"WHERE A.gid = %s and A.reason = %s and A.time>=%s and A.time <=%s %s %s", groupId,
						reason, beginTime, endTime, mgr_sql, qid_sql);
				String sql = String.format("SELECT uid,mgr_id,hp,cur_hp,time FROM group_hp_log as A %s ORDER BY time desc limit %s,%s",
						where_sql, limit, num);
				arr = DataBase.use().executeQueryByTArray(sql);
			} else {
				if (qid > 0) {
					qid_sql = "and (A.uid=" + qid;
					qid_sql += " or A.mgr_id=" + qid + ")";
					String where_sql = String.format(
							"WHERE A.gid = %s and A.reason = %s and A.time>=%s and A.time <=%s %s %s", groupId,
							reason, beginTime, endTime, mgr_sql, qid_sql);
					String sql = String.format("SELECT uid,mgr_id,hp,cur_hp,time FROM group_hp_log as A %s ORDER BY time desc limit %s,%s",
							where_sql, limit, num);
					arr = DataBase.use().executeQueryByTArray(sql);
				}
				if (StringUtil.isNotEmpty(tagName)) {
					String where_sql = String.format(
							"WHERE A.gid = %s and A.reason = %s and A.time>=%s and A.time <=%s %s %s", groupId,
							reason, beginTime, endTime, mgr_sql, qid_sql);
					// For types 1 and 2, the name may match either the member side or the mgr_id
					// side of the row.
					String sql = String.format("SELECT A.uid,A.mgr_id,A.hp,A.cur_hp,A.time FROM group_hp_log as A RIGHT JOIN account as B ON (A.uid = B.id OR A.mgr_id = B.id) and B.nick like '%%%s%%' %s ORDER BY time desc limit %s,%s",
							escapeSql(tagName), where_sql, limit, num);
					ITArray temp = DataBase.use().executeQueryByTArray(sql);
					if (temp.size() > 0) {
						if (arr == null) {
							arr = temp;
						} else {
							for (int i = 0; i < temp.size(); i++) {
								ITObject mo = temp.getTObject(i);
								if (qid > 0 && mo.getInt("uid") == qid) {
									
								} else {
									arr.addTObject(temp.getTObject(i));
								}
							}
						}
					}
				}
			}
		}

		ITObject resData = TObject.newInstance();
		resData.putInt("limit", limit);
		// arr stays null, and hp_logs is left out, only when a name search found nothing and no
		// qid was given.
		if (arr != null) {
			for (int i = 0; i < arr.size(); i++) {
				ITObject obj = arr.getTObject(i);
				AccountBean acc = AccountCache.getAccount(obj.getInt("uid"));
				obj.putString("t_nick", acc.nick);
				acc = AccountCache.getAccount(obj.getInt("mgr_id"));
				obj.putString("m_nick", acc.nick);
			}
			resData.putTArray("hp_logs", arr);
		}
		return resData;
	}

	// 获取成员hp的总数
	public static final ITObject getHpLogMgrCount(int groupId) throws Exception {

		int beginTime = DateUtils.getBeginDay() - 86400 * 9;
		long upper_count = 0;
		long sub_count = 0;
		
		Jedis jedis13 = Redis.use(redisdb).getJedis();
		try {
			String str = null;
			for (int i = 0; i < 10; i++) {
				String hp_mgr_upper_key = String.format("g%s:hp_mgr:upper:d%s", groupId, beginTime);
				String hp_mgr_sub_key = String.format("g%s:hp_mgr:sub:d%s", groupId, beginTime);
				str = jedis13.get(hp_mgr_upper_key);
				if (StringUtil.isNotEmpty(str)) {
					upper_count += Long.parseLong(str);
				}
				str = jedis13.get(hp_mgr_sub_key);
				if (StringUtil.isNotEmpty(str)) {
					sub_count += Long.parseLong(str);
				}
				beginTime += 86400;
			}
			
			
			String hp_cost_key = String.format("g%s:hp_cost:d%s", groupId, DateUtils.getBeginDay());
			long hp_cost_count = 0;
			str = jedis13.get(hp_cost_key);
			if (StringUtil.isNotEmpty(str)) {
				hp_cost_count += Long.parseLong(str);
			}
			hp_cost_key = String.format("g%s:hp_cost:d%s", groupId, DateUtils.getBeginLastday());
			
			// 昨日抽水明细
			long last_hp_cost_count =0 ;	
			str = jedis13.get(hp_cost_key);
			if (StringUtil.isNotEmpty(str)) {
			    last_hp_cost_count += Long.parseLong(str);
			}

			
			ITObject resData = TObject.newInstance();
			resData.putLong("hp_cost", hp_cost_count);
			resData.putLong("last_hp_cost", last_hp_cost_count);

			resData.putLong("hp_upper", upper_count);
			resData.putLong("hp_sub", sub_count);
			return resData;
		} finally {
			jedis13.close();
		}
	}

	/**
	 * Walks days like _getCountValue, but over two per-member keys at once, choosing the "hp_mgr"
	 * or "hp_par" family by mgr. The number of days is (endTime - beginTime) / 86400 rounded down,
	 * so a 1.5-day window reads one day. When mgr is true, lev comes from the member hash and
	 * defaults to 2 when absent.
	 */
	private static final ITObject _getHpLogMgrInfo(Jedis jedis, int groupId, int uid, int beginTime, int endTime, boolean mgr) {
		long upper_count = 0;
		long sub_count = 0;
		AccountBean acc = AccountCache.getAccount(uid);
		String str = null;
		int tem = beginTime;
		int tem_day = (endTime - beginTime) / 86400;
		String hp_key = mgr ? "hp_mgr" : "hp_par";
		for (int k = 0; k < tem_day; k++) {
			String hp_mgr_upper_key = String.format("g%s:%s:upper:u%s:d%s", groupId, hp_key, uid, tem);
			String hp_mgr_sub_key = String.format("g%s:%s:sub:u%s:d%s", groupId, hp_key, uid, tem);
			str = jedis.get(hp_mgr_upper_key);
			if (StringUtil.isNotEmpty(str)) {
				upper_count += Long.parseLong(str);
			}
			str = jedis.get(hp_mgr_sub_key);
			if (StringUtil.isNotEmpty(str)) {
				sub_count += Long.parseLong(str);
			}
			tem += 86400;
		}
		
		ITObject info = TObject.newInstance();
		info.putLong("hp_upper", upper_count);
		info.putLong("hp_sub", sub_count);
		info.putString("nick", acc.nick);
		if (mgr) {
			String gm_key = GroupMemberCache.genKey(groupId, uid);
			String lev_str = Redis.use("group1_db10").hget(gm_key,"lev");
			info.putInt("lev", StringUtil.isEmpty(lev_str)?2:Integer.parseInt(lev_str));
		}
		return info;
	}

	/**
	 * type 1 reports every member with lev below 3 using the "hp_mgr" keys. Any other type reports
	 * only uid, using the "hp_par" keys.
	 */
	public static final ITArray getHpLogMgrInfo(int groupId, int uid, int beginTime, int endTime, int type) throws Exception {
		if (type == 1) {
			String sql = String.format("SELECT uid FROM group_member WHERE groupId =%s AND lev <3", groupId);
			
			ITArray arr = DataBase.use().executeQueryByTArray(sql);
			Jedis jedis13 = Redis.use(redisdb).getJedis();
			try {
				
				ITArray list = TArray.newInstance();
				for (int i = 0; i < arr.size(); i++) {
					ITObject obj = arr.getTObject(i);
					ITObject info = _getHpLogMgrInfo(jedis13, groupId, obj.getInt("uid"), beginTime, endTime, type == 1);
					list.addTObject(info);
				}
				
				return list;
			} finally {
				jedis13.close();
			}
		} else {
			Jedis jedis13 = Redis.use(redisdb).getJedis();
			try {
				ITArray list = TArray.newInstance();
				ITObject info = _getHpLogMgrInfo(jedis13, groupId, uid, beginTime, endTime, type == 1);
				list.addTObject(info);
				return list;
			} finally {
				jedis13.close();
			}
		}
	}

	/**
	 * Returns one page of reason 7 HP log rows for the window, with nicks, plus group-level
	 * figures. gains, count and valid_count are computed only for the first page (limit 0) and
	 * stay 0 otherwise. pump is computed on every call.
	 */
	public static final ITObject getHpLogPumpInfo(int groupId, int uids, int limit, int num, int beginTime, int endTime)
			throws Exception {
		String where_sql = String.format("WHERE gid = %s and reason = %s and time>=%s and time <=%s", groupId, 7,
				beginTime, endTime);
		String sql = String.format("SELECT uid,hp,roomid,pid,time FROM group_hp_log  %s ORDER BY time desc limit %s,%s",
				where_sql, limit, num);

		ITArray arr = DataBase.use().executeQueryByTArray(sql);
		for (int i = 0; i < arr.size(); i++) {
			ITObject obj = arr.getTObject(i);
			int uid = obj.getInt("uid");
			AccountBean acc = AccountCache.getAccount(uid);
			obj.putString("nick", acc.nick);
		}

		int hp_cost = 0;
		int hp_reward = 0;
		int count = 0;
		int valid_count = 0;
		int reward_hpnum = 0;
		if (limit == 0) {
			Jedis jedis13 = Redis.use(redisdb).getJedis();
			try {
				
				String hp_cost_key = String.format("g%s:hp_cost", groupId);
				String hp_reward_key = String.format("g%s:hp_reward", groupId);
				
				String round_key = String.format("g%s:round", groupId);
				String valid_key = String.format("g%s:valid_room", groupId);
				// valid_count and count start from Redis daily counters. The owner's
				// team_round_stat_day sums then replace count when round_cnt is positive. They
				// always replace valid_count, which becomes 0 when bigwin_cnt is 0.
				valid_count = _getCountValue(jedis13, valid_key, beginTime, endTime);
				GroupBean gb = GroupCache.getGroup(groupId);
	
				String roundSql = "select ifnull(sum(round_cnt),0) round_cnt,ifnull(sum(bigwin_cnt),0) bigwin_cnt from team_round_stat_day where uid="+gb.owner+" and stat_day>="+beginTime+" and stat_day<"+endTime;
				log.info("盟主号大赢家总数SQL:"+roundSql);

				hp_cost = _getCountValue(jedis13, hp_cost_key, beginTime, endTime);
				hp_reward = _getCountValue(jedis13, hp_reward_key, beginTime, endTime);
				count = _getCountValue(jedis13, round_key, beginTime, endTime);
				ITArray roundArr = DataBase.use().executeQueryByTArray(roundSql);
				if(roundArr.size() > 0) {
					ITObject userData = roundArr.getTObject(0);
					valid_count = userData.getDouble("bigwin_cnt").intValue() > 0?userData.getDouble("bigwin_cnt").intValue():0;
					count = userData.getDouble("round_cnt").intValue() > 0?userData.getDouble("round_cnt").intValue():count;
				}
			} finally {
				jedis13.close();
			}
		}

		ITObject resData = TObject.newInstance();
		resData.putInt("limit", limit);
		resData.putTArray("hp_logs", arr);
		GroupBean gb = GroupCache.getGroup(groupId);
		
		
		// pump starts as the owner's reason 12 HP with non-empty info, minus the group's reason 20
		// and 23 HP in the window.
		String pumpwhere_sql = String.format(" WHERE gid = %s and uid=%s and reason = %s and time>=%s and time <=%s  AND info != '' ", groupId,gb.owner,12, beginTime, endTime);
		String pumpsql = String.format("SELECT ifnull(sum(hp),0) as hp FROM group_hp_log  %s ",pumpwhere_sql);
		ITArray  resultArray = DataBase.use().executeQueryByTArray(pumpsql);
		if(resultArray.size() == 0) {
			resData.putInt("pump", 0);
		} else {
			ITObject dbData = resultArray.getTObject(0);
			Double pump = dbData.getDouble("hp");
			
			//扣除洗牌金额
			String xipaiwhere_sql = String.format(" WHERE gid = %s and  reason in(%s,%s) and time>=%s and time <=%s  AND info != '' ", groupId, 20,23,beginTime, endTime);
			String xipaisql = String.format("SELECT ifnull(sum(hp),0) as hp FROM group_hp_log  %s ",xipaiwhere_sql);
			ITArray  xipaiArray = DataBase.use().executeQueryByTArray(xipaisql);
			if(xipaiArray.size() == 0) {
				resData.putDouble("pump", pump);
			} else {
				ITObject xipaiData = xipaiArray.getTObject(0);
				resData.putDouble("pump", pump - xipaiData.getDouble("hp"));
			}
		}
		
		
		// When the owner's direct children (excluding the owner) have stat rows in the window,
		// pump is overwritten with the negated sum of their win_score plus round_reward: children
		// totalling -300 give pump 300. SUM over no rows is NULL, which leaves the earlier pump in
		// place.
		String rewardsql = " SELECT "+ 
		                "-sum(win_score+round_reward) reward" +
                       "  FROM `team_round_stat_day` "+ 
		                " WHERE  stat_day >= "+beginTime+ " AND stat_day < "+endTime+" and uid!="+gb.owner+"  and parent_uid="+gb.owner;
		ITArray  rewardArray = DataBase.use().executeQueryByTArray(rewardsql);
		if(rewardArray.size() == 0 || rewardArray.getTObject(0).getDouble("reward") == null) {
		} else {
			ITObject rewardData = rewardArray.getTObject(0);
			resData.putDouble("pump", rewardData.getDouble("reward"));
		}
		
		// gains is hp_cost minus hp_reward from the daily group counters, e.g. 900 - 250 = 650.
		resData.putInt("gains", hp_cost - hp_reward);
		resData.putInt("count", count);
		resData.putInt("valid_count", valid_count);
		
		return resData;
	}

	/**
	 * Returns one page of tagId's HP log rows whose reasons match the choose bits, inside the open
	 * window beginTime < time < endTime. m_nick is added when mgr_id is positive.
	 */
	public static final ITObject getHpLogInfo(int groupId, int tagId, int limit, int num, int choose, int beginTime,
			int endTime) throws Exception {

		String reason_sql = "";

		// CHOOSE_UPPER and CHOOSE_SUB both add 9, 11, 16 and 17, so setting both repeats codes in
		// the list, which IN accepts. The trailing comma is cut off below, and with no bit set the
		// list becomes "0".
		if ((choose & CHOOSE_UPPER) != 0) {
			reason_sql += "8,10,";
			reason_sql += "9,11,";
			reason_sql += "16,17,";
		}
		if ((choose & CHOOSE_SUB) != 0) {
			reason_sql += "9,11,";
			reason_sql += "16,17,";
		}
		if ((choose & CHOOSE_PUMP) != 0) {
			reason_sql += "7" + ",";
		}
		if ((choose & CHOOSE_RWARD) != 0) {
			reason_sql += "12" + ",";
		}
		if ((choose & CHOOSE_CHAGE) != 0) {
			reason_sql += "15" + ",";
			reason_sql += "18" + ",";
		}

		if ((choose & CHOOSE_TRADE) != 0) {
			reason_sql += "13" + ",";
		}

		if ((choose & CHOOSE_TAKE_REWARD) != 0) {
			reason_sql += "14" + ",";
		}
		
		if ((choose & CHOOSE_XIPAI) != 0) {
			reason_sql += "21" + ",";
		}

		if (StringUtil.isNotEmpty(reason_sql)) {
			reason_sql = reason_sql.substring(0, reason_sql.length() - 1);
		} else {
			reason_sql = "0";
		}

		String where_sql = String.format(
				"WHERE gid = %s and uid =%s and reason in(%s) and time > %s and time < %s", groupId,
				tagId, reason_sql, beginTime, endTime);
		String sql = String.format("SELECT pid,mgr_id,hp,reason,cur_hp,time,info,roomid FROM group_hp_log  %s ORDER BY time desc limit %s,%s",
				where_sql, limit, num);
		ITArray arr = DataBase.use().executeQueryByTArray(sql);

		for (int i = 0; i < arr.size(); i++) {
			ITObject obj = arr.getTObject(i);
			int mgr_id = obj.getInt("mgr_id");
			if (mgr_id > 0) {
				AccountBean acc = AccountCache.getAccount(obj.getInt("mgr_id"));
				obj.putString("m_nick", acc.nick);
			}
		}

		ITObject resData = TObject.newInstance();
		resData.putInt("limit", limit);
		resData.putTArray("hp_logs", arr);
		return resData;
	}
	
	/**
	 * Returns the HP log rows of one member in one room with reasons 6, 7 or 20 and non-zero hp,
	 * from two hours before time to one hour after it. Time T covers T - 7200 to T + 3600. On a
	 * query failure the SQL is logged and the exception rethrown.
	 */
	public static final ITObject getHpLogDetailInfo(int groupId, int tagId, String roomId, int time) throws Exception {

		String reason_sql = "";
		reason_sql += "6" + ",";
		reason_sql += "7" + ",";
		reason_sql += "20" + ",";
		// The list is built just above, so it is never empty and the else branch does not run.
		if (StringUtil.isNotEmpty(reason_sql)) {
			reason_sql = reason_sql.substring(0, reason_sql.length() - 1);
		} else {
			reason_sql = "0";
		}

		String where_sql = String.format(
				"WHERE gid = %s and uid =%s and reason in(%s) and roomId ='%s' and time >= %s and time <= %s and hp!=0", groupId,
				tagId, reason_sql, escapeSql(roomId), time-7200, time+3600);
		String sql = String.format("SELECT mgr_id,hp,reason,cur_hp,time,info,roomid FROM group_hp_log  %s ORDER BY time desc",
				where_sql);
		try {
			ITArray arr = DataBase.use().executeQueryByTArray(sql);
	
			for (int i = 0; i < arr.size(); i++) {
				ITObject obj = arr.getTObject(i);
				int mgr_id = obj.getInt("mgr_id");
				if (mgr_id > 0) {
					AccountBean acc = AccountCache.getAccount(obj.getInt("mgr_id"));
					obj.putString("m_nick", acc.nick);
				}
			}
	
			ITObject resData = TObject.newInstance();
			resData.putTArray("hp_logs", arr);
			return resData;
		} catch(Exception e) {
			log.info("sql error:"+sql);
			log.error(e);
			throw e;
		}
	}

	// 转义SQL字符串中的反斜杠和单引号
	private static String escapeSql(String str) {
		// Backslashes are doubled before quotes are escaped; the reverse order would double the
		// backslash just added for each quote. "a'b" becomes "a\'b" and "a\b" becomes "a\\b". Null
		// is returned as null.
		if (str == null) {
			return null;
		}
		return str.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Sums one Redis counter per whole day of the window, reading key + ":d" + day start. Days =
	 * (endTime - beginTime) / 86400, rounded down, so begin B and end B + 172800 read ":dB" and
	 * ":d(B+86400)". A window under one day, or a reversed one, reads nothing and returns 0.
	 * Missing or empty keys add 0, and a non-numeric value throws NumberFormatException.
	 */
	private static final int _getCountValue(Jedis jedis, String key, int beginTime, int endTime) {
		String str = null;
		int tem = beginTime;
		int tem_day = (endTime - beginTime) / 86400;
		int count = 0;
		for (int k = 0; k < tem_day; k++) {
			String tem_key = String.format("%s:d%s", key, tem);
			str = jedis.get(tem_key);
			if (StringUtil.isNotEmpty(str)) {
				count += Integer.parseInt(str);
			}
			tem += 86400;
		}
		return count;
	}

	/**
	 * Reads a single counter; a missing or empty key gives 0.
	 */
	private static final int _getValue(Jedis jedis, String key) {
		int count = 0;
		String str = jedis.get(key);
		if (StringUtil.isNotEmpty(str)) {
			count = Integer.parseInt(str);
		}
		return count;
	}

	/**
	 * Walks the same days as _getCountValue but counts the days that have a value instead of
	 * summing them: values 5, missing and 3 give 2.
	 */
	private static final int _getCountNumValue(Jedis jedis, String key, int beginTime, int endTime) {
		String str = null;
		int tem = beginTime;
		int tem_day = (endTime - beginTime) / 86400;
		int count = 0;
		for (int k = 0; k < tem_day; k++) {
			String tem_key = String.format("%s:d%s", key, tem);
			str = jedis.get(tem_key);
			if (StringUtil.isNotEmpty(str)) {
				count += 1;
			}
			tem += 86400;
		}
		return count;
	}

	/**
	 * Returns 1 when the key holds a value and 0 otherwise.
	 */
	private static final int _getNumValue(Jedis jedis, String key) {
		int count = 0;
		String str = jedis.get(key);
		if (StringUtil.isNotEmpty(str)) {
			count += 1;
		}
		return count;
	}

	/**
	 * Returns one page of tagId's HP log rows with reason 12 or 21 and non-zero hp inside the
	 * inclusive window. Only the first page (limit 0) also gets total_num, the sum of the round
	 * column, and total_hp; later pages report both as 0.
	 */
	public static final ITObject getRewardLog(int groupId, int tagId, int limit, int num, int beginTime, int endTime)
			throws Exception {
		String where_sql = String.format(
				"WHERE gid = %s and (reason = %s or reason = %s ) and time>=%s and time <=%s and uid=%s and hp != 0", groupId, 12,
				21 ,beginTime, endTime, tagId);
		int total_num = 0;
		int total_hp = 0;
		if (limit == 0) {
			String count_sql = String.format("SELECT IFNULL(SUM(round),0) AS num,IFNULL(SUM(hp),0) AS total_hp FROM group_hp_log %s",
					where_sql);
			ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
			if (arr.size() > 0) {
				ITObject obj = arr.getTObject(0);
				total_num = obj.getDouble("num").intValue();
				total_hp = obj.getDouble("total_hp").intValue();
			}
		}

		String sql = String.format(
				"SELECT hp,pid,roomid,time,round,reason,info FROM group_hp_log  %s ORDER BY time desc limit %s,%s",
				where_sql, limit, num);
		ITArray arr = DataBase.use().executeQueryByTArray(sql);

		ITObject resData = TObject.newInstance();
		resData.putInt("limit", limit);
		resData.putTArray("reward_logs", arr);
		resData.putInt("total_num", total_num);
		resData.putInt("total_hp", total_hp);
		return resData;
	}

	public static final ITObject getRewardLogCount(int groupId, int pid, int beginTime, int endTime) {
		// A positive pid narrows every key: group 5 with pid 3 reads "g5:round:p3", and pid 0
		// reads "g5:round".
		String p_key = pid > 0 ? ":p" + pid : "";
		String valid_key = String.format("g%s:valid_room%s", groupId, p_key);
		String round_key = String.format("g%s:round%s", groupId, p_key);
		String hp_cost_key = String.format("g%s:hp_cost%s", groupId, p_key);
		String hp_reward_key = String.format("g%s:hp_reward%s", groupId, p_key);

		Jedis jedis13 = Redis.use(redisdb).getJedis();
		try {
			int v_round = _getCountValue(jedis13, valid_key, beginTime, endTime);
			int round = _getCountValue(jedis13, round_key, beginTime, endTime);
			int hp_cost = _getCountValue(jedis13, hp_cost_key, beginTime, endTime);
			int hp_reward = _getCountValue(jedis13, hp_reward_key, beginTime, endTime);

			ITObject resData = TObject.newInstance();
			resData.putInt("v_round", v_round);
			resData.putInt("round", round);
			resData.putInt("hp_cost", hp_cost);
			// gains is hp_cost - hp_reward over the same days.
			resData.putInt("gains", hp_cost - hp_reward);
			return resData;
		} finally {
			jedis13.close();
		}
	}

	/**
	 * Returns one page of tagId's reason 14 HP rows. The caller must be a member (1002). A caller
	 * with lev 3 or above must be in tagId's parent chain (1014), with no exemption for reading
	 * its own rows.
	 */
	public static final ITObject getHpLogTakeInfo(int groupId, int uid, int tagId, int limit, int num, int beginTime,
			int endTime) throws Exception {
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean == null) {
				throw new WebException(1002);
			}
			if (uid_bean.lev >= 3) {
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if (par_list == null || !par_list.contains(uid)) {
					throw new WebException(1014);
				}
			}
		} finally {
			jedis10.close();
		}

		String where_sql = String.format("WHERE gid = %s and uid=%s and reason = %s and time>=%s and time <=%s", groupId,
				tagId, 14, beginTime, endTime);
		String sql = String.format("SELECT hp,time FROM group_hp_log  %s ORDER BY time desc limit %s,%s", where_sql,
				limit, num);
		ITArray arr = DataBase.use().executeQueryByTArray(sql);

		ITObject resData = TObject.newInstance();
		resData.putInt("limit", limit);
		resData.putTArray("hp_logs", arr);
		return resData;
	}

	/**
	 * Same check and paging as getHpLogTakeInfo, but over reasons 16 and 17, and a caller may
	 * always read its own rows.
	 */
	public static final ITObject getHpLogTakeBankInfo(int groupId, int uid, int tagId, int limit, int num,
			int beginTime, int endTime) throws Exception {
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean == null) {
				throw new WebException(1002);
			}
			if (uid_bean.lev >= 3 && uid != tagId) {
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if (par_list == null || !par_list.contains(uid)) {
					throw new WebException(1014);
				}
			}
		} finally {
			jedis10.close();
		}

		String where_sql = String.format(
				"WHERE gid = %s and uid=%s and (reason = %s or reason = %s) and time>=%s and time <=%s", groupId,
				tagId, 16, 17, beginTime, endTime);
		String sql = String.format("SELECT hp,time FROM group_hp_log  %s ORDER BY time desc limit %s,%s", where_sql,
				limit, num);
		ITArray arr = DataBase.use().executeQueryByTArray(sql);

		ITObject resData = TObject.newInstance();
		resData.putInt("limit", limit);
		resData.putTArray("hp_logs", arr);
		return resData;
	}

	/**
	 * Returns round counts for each pid scored 10 to 11 in the group's pids set. Callers with lev
	 * below 3 get group-wide counters, and others get their own member counters.
	 */
	public static final ITArray getCostCount(int groupId, int uid, int beginTime, int endTime) {
		String gp_key = GroupCache.genPidsKey(groupId);
		Set<String> pids = Redis.use("group1_db11").zrangeByScore(gp_key, 10D, 11D);

		GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
		Jedis jedis13 = Redis.use(redisdb).getJedis();
		ITArray arr = TArray.newInstance();
		try {
			if (uid_bean.lev < 3) {
				for (String pid : pids) {
					ITObject obj = TObject.newInstance();
					String round_key = String.format("g%s:round:p%s", groupId, pid);
					// Group-wide values, including diamo_cost, are multiplied by 100 before
					// sending.
					obj.putInt("round", _getCountValue(jedis13, round_key, beginTime, endTime) * 100);
					String valid_key = String.format("g%s:valid_room:p%s", groupId, pid);
					obj.putInt("valid", _getCountValue(jedis13, valid_key, beginTime, endTime) * 100);
					String no_valid_key = String.format("g%s:no_valid_room:p%s", groupId, pid);
					obj.putInt("no_valid", _getCountValue(jedis13, no_valid_key, beginTime, endTime) * 100);
					String diamo_cost_key = String.format("g%s:diamo_cost:p%s", groupId, pid);
					obj.putInt("diamo_cost", _getCountValue(jedis13, diamo_cost_key, beginTime, endTime) * 100);
					obj.putInt("pid", Integer.parseInt(pid));
					arr.addTObject(obj);
				}
			} else {
				for (String pid : pids) {
					ITObject obj = TObject.newInstance();
					String round_key = String.format("g{%s}:m%s:valid_round:p%s", groupId, uid, pid);
					int all_round = _getCountValue(jedis13, round_key, beginTime, endTime);
					obj.putInt("round", all_round * 100);
					String valid_key = String.format("g{%s}:m%s:valid_round2:p%s", groupId, uid, pid);
					int valid = _getCountValue(jedis13, valid_key, beginTime, endTime);
					obj.putInt("valid", valid * 100);
					// no_valid is derived rather than read: all_round 7 and valid 5 send round
					// 700, valid 500 and no_valid 200. diamo_cost is sent as read, without the
					// factor 100.
					int no_valid = all_round - valid;
					obj.putInt("no_valid", no_valid * 100);
					String diamo_cost_key = String.format("g{%s}:m%s:valid_diamo:p%s", groupId, uid, pid);
					obj.putInt("diamo_cost", _getCountValue(jedis13, diamo_cost_key, beginTime, endTime));
					obj.putInt("pid", Integer.parseInt(pid));
					arr.addTObject(obj);
				}

			}

		} finally {
			jedis13.close();
		}
		return arr;
	}

	/**
	 * Returns 30 entries of daily round counts, oldest first, from 29 days before today through
	 * today; a missing day reports num 0. A positive pid reads that pid's counter instead of the
	 * group total.
	 */
	public static final ITArray getRoundCount(int groupId, int pid) {
		int begin = DateUtils.getBeginDay() - 86400 * 29;
		Jedis jedis13 = Redis.use(redisdb).getJedis();
		ITArray arr = TArray.newInstance();
		try {
			String p_key = pid > 0 ? ":p" + pid : "";
			for (int i = 0; i < 30; i++) {
				String round_key = String.format("g%s:round%s:d%s", groupId, p_key, begin);
				String r_str = jedis13.get(round_key);
				ITObject obj = TObject.newInstance();
				obj.putInt("time", begin);
				int r_num = 0;
				if (StringUtil.isNotEmpty(r_str)) {
					r_num = Integer.parseInt(r_str);
				}
				obj.putInt("num", r_num);
				arr.addTObject(obj);
				begin += 86400;
			}
		} finally {
			jedis13.close();
		}
		return arr;
	}

	/**
	 * Returns three entries of the member's consumed HP, for two days ago, yesterday and today in
	 * that order, with 0 for days without a value.
	 */
	public static final ITArray getHpConsumeCount(int groupId, int uid) {
		int begin = DateUtils.getBeginDay() - 86400 * 2;
		Jedis jedis13 = Redis.use(redisdb).getJedis();
		ITArray arr = TArray.newInstance();
		try {
			String key = String.format("g%s:m%s:consume_hp", groupId, uid);
			for (int i = 0; i < 3; i++) {
				String hp_key = String.format("%s:d%s", key, begin);
				String r_str = jedis13.get(hp_key);
				ITObject obj = TObject.newInstance();
				obj.putInt("time", begin);
				int r_num = 0;
				if (StringUtil.isNotEmpty(r_str)) {
					r_num = Integer.parseInt(r_str);
				}
				obj.putInt("num", r_num);
				arr.addTObject(obj);
				begin += 86400;
			}
		} finally {
			jedis13.close();
		}
		return arr;
	}

	/**
	 * Reports three group HP totals. hp_num1 is the sum of positive member hp, and hp_num2 the sum
	 * of the absolute values of negative hp. hp_num3 is the sum of every partner's reward_hp
	 * counter in group1_db10. Member hp values 100, -30 and 50 give hp_num1 150 and hp_num2 30.
	 */
	public static final ITObject getHpCountInfo(int groupId) throws Exception {
		String sql = String.format("SELECT uid FROM group_member WHERE groupId=%s AND partnerLev >0", groupId);
		ITArray list = DataBase.use().executeQueryByTArray(sql);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		int _t_hp = 0;
		try {
			for (int i = 0; i < list.size(); i++) {
				ITObject obj = list.getTObject(i);
				int parentId = obj.getInt("uid");
				// Partners without a counter add nothing. A non-numeric counter throws
				// NumberFormatException, and the connection is still closed.
				String key = String.format("g{%s}:m%s:reward_hp", groupId, parentId);
				String r_hp = jedis10.get(key);
				if (StringUtil.isNotEmpty(r_hp)) {
					_t_hp += Integer.parseInt(r_hp);
				}
			}
		} finally {
			jedis10.close();
		}

		String where = String.format("FROM group_member WHERE groupId = %s", groupId);
		String count_sql = String.format(
				"SELECT (SELECT IFNULL(SUM(hp),0) %s AND hp >0) t_hp1, (SELECT IFNULL(SUM(ABS(hp)),0) %s AND hp <0) t_hp2",
				where, where);
		ITArray arr = DataBase.use().executeQueryByTArray(count_sql);
		ITObject obj1 = TObject.newInstance();
		if (arr.size() > 0) {
			ITObject obj = arr.getTObject(0);
			// The subquery sums come back as decimals, hence getDouble before narrowing to long.
			// The else branch writes zeros when no row returns.
			obj1.putLong("hp_num1", obj.getDouble("t_hp1").longValue());
			obj1.putLong("hp_num2", obj.getDouble("t_hp2").longValue());
		} else {
			obj1.putLong("hp_num1", 0);
			obj1.putLong("hp_num2", 0);
		}
		obj1.putLong("hp_num3", _t_hp);
		return obj1;
	}
}
