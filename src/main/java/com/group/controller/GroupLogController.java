/*
 * Serves group log and statistics queries as routed actions. Each handler reads its parameters
 * from the request object and, where needed, resolves the caller's account from the session. It
 * then passes everything to the matching GroupLogService method and replies with code 0. Handlers
 * that target another member check access first. A caller with no membership record fails with
 * 1002. A caller whose lev is 3 or above may read only its own data, or data of a member whose
 * parent list from Redis contains the caller; otherwise the call fails with 1014. The Redis
 * connection is always closed in a finally block, whether the check passes or throws.
 */
package com.group.controller;

import com.data.bean.AccountBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.data.util.Utility;
import com.group.service.GroupLogService;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.ActionKey;
import com.taurus.web.Controller;
import com.taurus.web.WebException;

import java.util.List;

import redis.clients.jedis.Jedis;

public class GroupLogController extends Controller {

	/**
	 * Applies the same rule as checkChild, written inline, before the reward log for tagId is
	 * queried. The service call comes after the finally, so the Redis connection is held only for
	 * the check.
	 */
	@ActionKey(value = "get_reward_log", validate = 67)
	public final void getRewardLog() throws Exception {
		ITObject reqData = getParams();
		
		String session = getSession();
		int groupId = reqData.getInt("id");
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		int beginTime = reqData.getInt("beginTime");
		int endTime = reqData.getInt("endTime");
		int tagId = reqData.getInt("tagId");
		
		AccountBean acc = AccountCache.getAccount(session);
		// The connection is taken before the try so the finally can always close it, even when the
		// member lookup throws. It is used only when a parent list is needed.
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, acc.id);
			if (uid_bean == null) {
				throw new WebException(1002);
			} else if (uid_bean.lev >= 3) { //非管理
				// A caller reading its own log skips the parent lookup. Example: caller 100 with
				// lev 3 and tagId 100 passes at once; with tagId 205 it passes only if 100 is in
				// the list returned for 205.
				if ( acc.id != tagId) {
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
					//没有下级
					if (par_list == null || !par_list.contains(acc.id)) {
						throw new WebException(1014);
					}
				}
			}
		} finally {
			jedis10.close();
		}
		
		ITObject resData = GroupLogService.getRewardLog(groupId, tagId, limit, num, beginTime, endTime);
		sendResponse(0, resData);
	}
	
	/**
	 * Forwards pid and the time range straight to the service; this handler reads no session and
	 * does no membership lookup.
	 */
	@ActionKey(value = "get_reward_count", validate = 7)
	public final void getRewardLogCount() throws Exception {
		ITObject reqData = getParams();
		
		int groupId = reqData.getInt("id");
		int pid = reqData.getInt("pid");
		int beginTime = reqData.getInt("beginTime");
		int endTime = reqData.getInt("endTime");
		
		ITObject resData = GroupLogService.getRewardLogCount(groupId, pid, beginTime, endTime);
		sendResponse(0, resData);
	}
	
	
	/**
	 * Scoped by the caller's own id taken from the session rather than by a tagId, so no downline
	 * check runs here. qid and tagName are forwarded unchanged.
	 */
	@ActionKey(value = "get_hplog_mgr", validate = 67)
	public final void getHpLogMgr() throws Exception {
		
		String session = getSession();
		
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		
		AccountBean acc = AccountCache.getAccount(session);

		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		int type = reqData.getInt("type");
		
		int qid = reqData.getInt("qid");
		String tagName = reqData.getUtfString("tagName");
		
		ITObject resData = GroupLogService.getHpLogMgr(groupId, acc.id, limit, num, type, qid, tagName);
		sendResponse(0, resData);
		
	}
	
	/**
	 * The count depends only on the group id; the session is never read.
	 */
	@ActionKey(value = "get_hplog_mgr_count", validate = 35)
	public final void getHpLogMgrCount() throws Exception {
		
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		
		ITObject resData = GroupLogService.getHpLogMgrCount(groupId);
		sendResponse(0, resData);
	}
	
	/**
	 * The service returns a bare ITArray, so it is wrapped under the key infos to give the
	 * response an object body.
	 */
	@ActionKey(value = "get_hplog_mgr_info", validate = 67)
	public final void getHpLogMgrInfo() throws Exception {
		
		ITObject reqData = getParams();
		String session = getSession();
		
		AccountBean acc = AccountCache.getAccount(session);
		int groupId = reqData.getInt("id");
		int beginTime = reqData.getInt("beginTime");
		int endTime = reqData.getInt("endTime");
		int type = reqData.getInt("type");
		
		ITArray arr = GroupLogService.getHpLogMgrInfo(groupId, acc.id, beginTime, endTime, type);
		
		ITObject resData = TObject.newInstance();
		resData.putTArray("infos", arr);
		sendResponse(0, resData);
	}
	
	/**
	 * Repeats the access rule inline, then forwards choose along with paging and the time range.
	 * The full result is also written to the info log before it is sent.
	 */
	@ActionKey(value = "get_hplog_info", validate = 67)
	public final void getHpLogInfo() throws Exception {
		
		ITObject reqData = getParams();
		
		String session = getSession();
		int groupId = reqData.getInt("id");
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		int tagId = reqData.getInt("tagId");
		int endTime = reqData.getInt("endTime");
		int beginTime = reqData.getInt("beginTime");
		int choose = reqData.getInt("choose");
		
		AccountBean acc = AccountCache.getAccount(session);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, acc.id);
			if (uid_bean == null) {
				throw new WebException(1002);
			} else if (uid_bean.lev >= 3) {
				if (acc.id != tagId) {
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
					if (par_list == null || !par_list.contains(acc.id)) {
						throw new WebException(1014);
					}
				}
			}
		} finally {
			jedis10.close();
		}
		
		
		ITObject resData = GroupLogService.getHpLogInfo(groupId, tagId, limit, num, choose, beginTime, endTime);
		logger.info("get_hplog_info:" + resData);
		sendResponse(0, resData);
		
	}
	
	/**
	 * The same access check guards the detail of a single entry, identified by roomId and time for
	 * the target tagId.
	 */
	@ActionKey(value = "get_hplog_detail_info", validate = 67)
	public final void getHpLogDetailInfo() throws Exception {
		
		ITObject reqData = getParams();
		
		String session = getSession();
		int groupId = reqData.getInt("id");
		int tagId = reqData.getInt("tagId");
		String roomId = reqData.getUtfString("roomId");
		int time = reqData.getInt("time");
		
		AccountBean acc = AccountCache.getAccount(session);
		
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, acc.id);
			if (uid_bean == null) {
				throw new WebException(1002);
			} else if (uid_bean.lev >= 3) {
				if (acc.id != tagId) {
					List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
					if (par_list == null || !par_list.contains(acc.id)) {
						throw new WebException(1014);
					}
				}
			}
		} finally {
			jedis10.close();
		}
		
		ITObject resData = GroupLogService.getHpLogDetailInfo(groupId, tagId, roomId, time);
		sendResponse(0, resData);
		
	}
	
	
	/**
	 * Scoped to the caller's own id from the session, so no tagId or downline check is involved.
	 */
	@ActionKey(value = "get_hplog_pump", validate = 35)
	public final void getHpLogPumpInfo() throws Exception {
		
		ITObject reqData = getParams();
		
		int groupId = reqData.getInt("id");
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		int beginTime = reqData.getInt("beginTime");
		int endTime = reqData.getInt("endTime");
		
		String session = getSession();
		
		AccountBean acc = AccountCache.getAccount(session);
		
		ITObject resData = GroupLogService.getHpLogPumpInfo(groupId, acc.id, limit, num, beginTime, endTime);
		sendResponse(0, resData);
		
	}
	
	@ActionKey(value = "get_member_rank", validate = 3)
	public final void getMemberRank() throws Exception {
		
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		int pid = reqData.getInt("pid");
		
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		
		int beginTime = reqData.getInt("beginTime");
		int endTime = reqData.getInt("endTime");
		
		// type falls back to 0 when the key is absent. It also falls back to 0 when getInt throws
		// on a present key, because that exception is swallowed and the request goes on.
		int type = 0;
		if (reqData.containsKey("type")) {
			try {
				type = reqData.getInt("type");
			} catch (Exception e) {}
		}
		
		ITObject resData = GroupLogService.getMemberRank(groupId, acc.id, pid,type, limit, num, beginTime, endTime);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "get_member_stat", validate = 67)
	public final void getMemberStat() throws Exception {
		
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		
		int qid = reqData.getInt("qid");
		int partnerId = reqData.getInt("partner_id");
		
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		
		int tt = reqData.getInt("tt");
		
		int beginTime = 0;
		int endTime = 0;
		// In this handler only tt 3 pulls bt and et. Example: tt=3 with bt=1000 and et=2000
		// forwards 1000 and 2000, while tt=1 forwards 0 and 0 and ignores any bt or et sent.
		if (tt == 3) {
			beginTime = reqData.getInt("bt");
			endTime = reqData.getInt("et");
		} 
		
		int sortType = reqData.getInt("sortType");
		
		ITObject resData = GroupLogService.getMemberStat(groupId, acc.id, qid, partnerId, limit, num, tt, beginTime, endTime, sortType);
		sendResponse(0, resData);
	}
	
	
	@ActionKey(value = "get_partner_stat", validate = 67)
	public final void getPartnerStat() throws Exception {
		
		ITObject reqData = getParams();
		
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		
		int groupId = reqData.getInt("id");
		
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		
		int tt = reqData.getInt("tt");
		
		int beginTime = 0;
		int endTime = 0;
		// Here it is tt 0, not 3, that pulls bt and et; any other tt leaves both at 0.
		if (tt == 0) {
			beginTime = reqData.getInt("bt");
			endTime = reqData.getInt("et");
		}
		
		ITObject resData = GroupLogService.getPartnerStat(groupId, acc.id, limit, num, tt, beginTime, endTime);
		sendResponse(0, resData);
	}
	
	/**
	 * Like get_partner_stat, but also forwards tagId together with the caller's id, so the service
	 * can narrow the result to that member.
	 */
	@ActionKey(value = "find_partner_stat", validate = 67)
	public final void findPartnerStat() throws Exception {
		
		ITObject reqData = getParams();
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		
		int groupId = reqData.getInt("id");
		
		int tagId = reqData.getInt("tagId");

		
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		
		int tt = reqData.getInt("tt");
		
		int beginTime = 0;
		int endTime = 0;
		if (tt == 0) {
			beginTime = reqData.getInt("bt");
			endTime = reqData.getInt("et");
		}
		
		ITObject resData = GroupLogService.findPartnerStat(groupId, acc.id, tagId, limit, num, tt, beginTime, endTime);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "get_partner_stat_member", validate = 67)
	public final void getPartnerStatMember() throws Exception {
		
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		
		int uid = reqData.getInt("uid");
		int rootUid = reqData.getInt("root_uid");
		
		int tt = reqData.getInt("tt");
		
		int beginTime = 0;
		int endTime = 0;
		if (tt == 0) {
			beginTime = reqData.getInt("bt");
			endTime = reqData.getInt("et");
		} 
		
		// The check runs after every parameter is parsed and before the query. A parse failure, a
		// 1002 or a 1014 each stops the request before the service is reached. Example: caller 100
		// with lev 3 and uid 205 passes only if 100 is among 205's parents.
		checkChild(groupId, AccountCache.getAccount(getSession()).id, uid);
		
		ITObject resData = GroupLogService.getPartnerStatMember(groupId, uid, rootUid, limit, num, tt, beginTime, endTime);
		sendResponse(0, resData);
	}
	
	
	@ActionKey(value = "find_partner_stat_member", validate = 67)
	public final void findPartnerStatMember() throws Exception {
		
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		
		int uid = reqData.getInt("uid");
		int rootUid = reqData.getInt("root_uid");
		
		int tagId = reqData.getInt("tagId");
		
		int tt = reqData.getInt("tt");
		
		int beginTime = 0;
		int endTime = 0;
		if (tt == 0) {
			beginTime = reqData.getInt("bt");
			endTime = reqData.getInt("et");
		} 
		
		// Same guard as get_partner_stat_member, applied to uid; tagId is then forwarded to the
		// service as an extra argument.
		checkChild(groupId, AccountCache.getAccount(getSession()).id, uid);
		
		ITObject resData = GroupLogService.findPartnerStatMember(groupId, uid, rootUid, tagId, limit, num, tt, beginTime, endTime);
		sendResponse(0, resData);
	}
	
	
	@ActionKey(value = "get_direct_stat_member", validate = 67)
	public final void getDirectStatMember() throws Exception {
		
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		
		int uid = reqData.getInt("uid");
		int rootUid = reqData.getInt("root_uid");
		
		int tt = reqData.getInt("tt");
		
		int beginTime = 0;
		int endTime = 0;
		if (tt == 0) {
			beginTime = reqData.getInt("bt");
			endTime = reqData.getInt("et");
		} 
		
		// The downline check is on uid, the member whose direct statistics are requested.
		checkChild(groupId, AccountCache.getAccount(getSession()).id, uid);
		
		ITObject resData = GroupLogService.getDirectStatMember(groupId, uid, rootUid, limit, num, tt, beginTime, endTime);
		sendResponse(0, resData);
	}
	
	
	@ActionKey(value = "get_partner_stat_play", validate = 67)
	public final void getPartnerStatPlay() throws Exception {
		
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		
		int uid = reqData.getInt("uid");
		int parent_id = reqData.getInt("parent_id");
		
		int tt = reqData.getInt("tt");
		
		int beginTime = 0;
		int endTime = 0;
		if (tt == 0) {
			beginTime = reqData.getInt("bt");
			endTime = reqData.getInt("et");
		}
		
		// uid must be the caller or a member below it before its play statistics are read;
		// parent_id is forwarded as given.
		checkChild(groupId, AccountCache.getAccount(getSession()).id, uid);
		
		ITObject resData = GroupLogService.getPartnerStatPlay(groupId, uid, parent_id, limit, num, tt, beginTime, endTime);
		sendResponse(0, resData);
	}
	
	
	@ActionKey(value = "get_cost_count", validate = 67)
	public final void getCostCount() throws Exception {
		
		ITObject reqData = getParams();
		
		String session = getSession();
		
		int uid = AccountCache.getAccount(session).id;
		int groupId = reqData.getInt("id");
		
		int beginTime = 0;
		int endTime = 0;
		// Both reads share one try. Example: if beginTime reads as 1000 and the endTime read
		// throws, beginTime stays 1000 and endTime stays 0. If the first read throws, both stay 0.
		try {
			beginTime = reqData.getInt("beginTime");
			endTime = reqData.getInt("endTime");
		} catch (Exception e) {}
		ITObject resData = TObject.newInstance();
		// The response key is spelled cosume_logs; changing it changes what the response carries.
		resData.putTArray("cosume_logs", GroupLogService.getCostCount(groupId, uid, beginTime, endTime));
		sendResponse(0, resData);
	}
	
	/**
	 * pid comes from the request; the array the service returns is placed under rounds.
	 */
	@ActionKey(value = "get_round_count", validate = 3)
	public final void getRoundCount() throws Exception {
		
		ITObject reqData = getParams();
		
		int groupId = reqData.getInt("id");
		int pid = reqData.getInt("pid");
		
		ITArray arr = GroupLogService.getRoundCount(groupId, pid);
		ITObject resData = TObject.newInstance();
		resData.putTArray("rounds", arr);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "get_hpconsume_count", validate = 3)
	public final void getHpConsumeCount() throws Exception {
		
		ITObject reqData = getParams();
		
		int groupId = reqData.getInt("id");
		int tag = reqData.getInt("tagId");
		
		// Consume counts for tag are read only after checkChild accepts the caller for that
		// member.
		checkChild(groupId, AccountCache.getAccount(getSession()).id, tag);
		
		ITArray arr = GroupLogService.getHpConsumeCount(groupId, tag);
		ITObject resData = TObject.newInstance();
		resData.putTArray("list", arr);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "get_records", validate = 67)
	public final void getRecords() throws Exception {
		ITObject reqData = getParams();
		
		String session = getSession();
		// The whole request object is logged before any field is read.
		logger.info("reqData:" + reqData);
		int uid = AccountCache.getAccount(session).id;
		
		String platform = reqData.getString("platform");
		
		int groupId = reqData.getInt("id");
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		int qid = reqData.getInt("qid");
		//为0时不包含成员
		int includeMembers = reqData.containsKey("includeMembers") ? reqData.getInt("includeMembers") : 0;
		
		// tt stays -1 when the key is absent, a value distinct from the 0 that pulls bt and et.
		// Any other tt sent keeps both at 0.
		int tt = -1;
		int beginTime = 0;
		int endTime = 0;
		
		if (reqData.containsKey("tt")) {
			tt = reqData.getInt("tt");
			if (tt == 0) {
				beginTime = reqData.getInt("bt");
				endTime = reqData.getInt("et");
			}
		}
		
		ITObject resData = GroupLogService.getRecords(platform, groupId, limit, num, qid, uid, includeMembers, tt, beginTime, endTime);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "get_person_records", validate = 3)
	public final void getPersonRecords() throws Exception {
		ITObject reqData = getParams();
		
		String session = getSession();
		int uid = AccountCache.getAccount(session).id;
		
		String platform = reqData.getString("platform");
		
		int groupId = reqData.getInt("id");
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		int qid = reqData.getInt("qid");
		int tt = reqData.getInt("tt");
		
		int beginTime = 0;
		int endTime = 0;
		
		// Unlike get_records, tt is required here and only tt 3 reads bt and et.
		if (tt == 3) {
			beginTime = reqData.getInt("bt");
			endTime = reqData.getInt("et");
		}
		
		ITObject resData = GroupLogService.getPersonRecords(platform, groupId, tt, beginTime, endTime, limit, num, qid, uid);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "find_record_room", validate = 67)
	public final void findRecordByRoom() throws Exception {
		ITObject reqData = getParams();
		
		String session = getSession();
		int uid = AccountCache.getAccount(session).id;
		
		String platform = reqData.getString("platform");
		
		int groupId = reqData.getInt("id");
		String roomid = reqData.getString("roomid");
		
		ITArray data = GroupLogService.findRecordByRoom(platform, groupId, roomid, uid);
		
		ITObject resData = TObject.newInstance();
		// is_rec is true only for a non-null, non-empty result. rec is attached whenever the
		// result is non-null, so an empty array gives is_rec false together with an empty rec, and
		// null gives is_rec false with no rec key.
		resData.putBoolean("is_rec", data != null && data.size() != 0);
		if (data != null) {
			resData.putTArray("rec", data);
		}
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "get_take_log", validate = 259)
	public final void getHpLogTakeInfo() throws Exception {
		
		ITObject reqData = getParams();
		
		String session = getSession();
		int groupId = reqData.getInt("id");
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
	
		int beginTime = reqData.getInt("beginTime");
		int endTime = reqData.getInt("endTime");
		
		AccountBean acc = AccountCache.getAccount(session);
		
		// tagId is optional. If it is absent, unreadable or 0, it falls back to the caller's own
		// id. Example: a request without tagId from caller 100 queries 100's take log, and tagId 0
		// means the same.
		int tagId = 0;
		try {
			tagId = reqData.getInt("tagId");
		} catch (Exception e) {}
		
		if (tagId == 0) {
			tagId = acc.id;
		}
		
		// Both the caller's id and the resolved tagId go to the service, so it sees who asked as
		// well as whose log is read.
		ITObject resData = GroupLogService.getHpLogTakeInfo(groupId, acc.id, tagId, limit, num, beginTime, endTime);
		sendResponse(0, resData);
		
	}
	
	@ActionKey(value = "get_bank_log", validate = 3)
	public final void getHpLogTakeBankInfo() throws Exception {
		
		ITObject reqData = getParams();
		
		String session = getSession();
		int groupId = reqData.getInt("id");
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
	
		int beginTime = reqData.getInt("beginTime");
		int endTime = reqData.getInt("endTime");
		
		AccountBean acc = AccountCache.getAccount(session);
		
		// Same fallback as get_take_log: a missing, unreadable or zero tagId becomes the caller's
		// own id.
		int tagId = 0;
		try {
			tagId = reqData.getInt("tagId");
		} catch (Exception e) {}
		
		if (tagId == 0) {
			tagId = acc.id;
		}
		
		ITObject resData = GroupLogService.getHpLogTakeBankInfo(groupId, acc.id, tagId, limit, num, beginTime, endTime);
		sendResponse(0, resData);
		
	}
	
	@ActionKey(value = "get_hp_count_info", validate = 35)
	public final void getHpCountInfo() throws Exception {
	
		ITObject reqData = getParams();
		
		int groupId = reqData.getInt("id");
		
		// The count info depends only on the group id.
		ITObject resData = GroupLogService.getHpCountInfo(groupId);
		sendResponse(0, resData);
		
	}

	/** Below manager (lev 3 and up) a member sees only itself and its downline, as get_reward_log checks. */
	private static void checkChild(int groupId, int uid, int tagId) throws Exception {
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			GroupMemberBean uid_bean = GroupCache.getMember(groupId, uid);
			if (uid_bean == null) {
				throw new WebException(1002);
			} else if (uid_bean.lev >= 3 && uid != tagId) {
				List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, tagId, true);
				if (par_list == null || !par_list.contains(uid)) {
					throw new WebException(1014);
				}
			}
		} finally {
			jedis10.close();
		}
	}
	
}
