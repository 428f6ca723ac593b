/*
 * Serves the group (club) HTTP routes. Each public method is bound to a route by its ActionKey
 * value. It reads the request through getParams and usually finds the caller by passing getSession
 * to AccountCache. It then hands off to GroupService, GroupLogService or GroupRoomService and
 * answers with sendResponse(code, data). Failures are signalled by throwing WebException with a
 * numeric code. The controller keeps no state of its own. Shared data lives in the caches and in
 * Redis, and the few handlers that read Redis directly close their Jedis connection in a finally
 * block.
 */
package com.group.controller;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.group.WebInterceptor;
import com.group.service.GroupLogService;
import com.group.service.GroupRoomService;
import com.group.service.GroupService;
import com.group.service.RSAUtils;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.ActionKey;
import com.taurus.core.util.StringUtil;
import com.taurus.core.util.Utils;
import com.taurus.web.Controller;
import com.taurus.web.WebException;

import java.util.Set;

import redis.clients.jedis.Jedis;

public class GroupController extends Controller{
	/**
	 * Lists every group of the session account, wrapped under the key "groups".
	 */
	@ActionKey(value = "get_groups", validate = WebInterceptor.V_SESSION)
	public final void getGroups() throws Exception {
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		logger.info("jefe_test: " + acc.id);
		ITArray list = GroupService.getGroups(acc.id);
		ITObject resData = TObject.newInstance();
		resData.putTArray("groups", list);

		sendResponse(0, resData);
	}
	
	@ActionKey(value = "get_hp_total", validate = 67)
	public final void getHpTotal() throws Exception {
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		int tag = reqData.getInt("tagId");
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		// The caller is always the session account; "id" names the group and "tagId" the member
		// whose total is asked for.
		ITObject resData =GroupService.getPersonHpTotal(groupId, acc.id,tag);
		sendResponse(0, resData);
	}

	@ActionKey(value = "get_group_members", validate = 67)
	public final void getMembers() throws Exception {
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		// limit and num are paging values passed through unchanged; their meaning and checks
		// belong to GroupService.
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		ITObject resData = GroupService.getMembers(groupId, acc.id, limit, num);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "get_all_play", validate = 67)
	public final void getAllplays() throws Exception 
	{
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		// uid comes from the request, not from the session, so any member id can be queried here.
		int uid = reqData.getInt("uid");
		ITObject resData = GroupService.getAllplay(groupId, uid);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "set_ban_play", validate = 67)
	public final void setBanplays() throws Exception 
	{
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		int uid = reqData.getInt("uid");
		// bans is forwarded as one raw string; its format is parsed only by
		// GroupService.setBanplay.
		String bans = reqData.getString("bans");
		GroupService.setBanplay(groupId, uid, bans);
		sendResponse(0, null);
	}

	@ActionKey(value = "get_my_members", validate = 67)
	public final void getMembers_1() throws Exception {
		ITObject reqData = getParams();
		logger.info("查看成员：" + reqData);
		int groupId = reqData.getInt("id");
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		int type = reqData.getInt("type");
		int onlineNum = reqData.getInt("online");
		
		// tagId is optional. If reading it throws, it stays 0, and 0 then means the caller's own
		// id, so a missing or zero tagId lists the caller's own members.
		int tagId = 0;
		try {
			tagId = reqData.getInt("tagId");
		} catch (Exception e) {}
		if(tagId == 0)
			tagId = acc.id;
		
		ITObject resData = GroupService.getMembers_1(groupId, acc.id, tagId, 0, type, limit, num);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "get_child_members", validate = 67)
	public final void getMembers_child() throws Exception {
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		// Unlike get_my_members, type is fixed at 1 here and a missing tagId stays 0 rather than
		// falling back to the caller.
		int type = 1;
		int tagId = 0;
		try {
			tagId = reqData.getInt("tagId");
		} catch (Exception e) {}
		
		ITObject resData = GroupService.getMembers_child(groupId, acc.id, tagId, 0, type, limit, num);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "get_members_count", validate = 67)
	public final void getMembersCount() throws Exception {
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		logger.info("查看盟主自身数据get_members_count");
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		
		ITObject resData = GroupService.getMemberCount(groupId, acc.id);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "find_member", validate = 67)
	public final void findMember() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		int uid = 0;
		int groupId = 0;
		int tagId = 0;
		int tagtype = 0;
		String tagName = "";

		// Every read sits in one try: a failed session lookup or a missing "id" ends the call with
		// code 0 and no data, not with an error.
		try {
			uid = AccountCache.getAccount(session).id;
			groupId = reqData.getInt("id");
			// Optional keys are tested with containsKey first, so absent values fall back to 0 or
			// the empty string without throwing.
			tagId = reqData.containsKey("tagId") ? reqData.getInt("tagId") : 0;
			tagName = reqData.containsKey("tagName") ? reqData.getUtfString("tagName") : "";
			tagtype = reqData.containsKey("tagType") ? reqData.getInt("tagType") : 0;
		} catch (Exception e) {
			sendResponse(0, null);
			return;
		}
		// With tagType 1, the search runs from tagId's parent: that parent id is used as the
		// searching uid, the tag and the text key. Otherwise the caller and tagId are used, with
		// the parent id as text.
		if(tagtype == 1){
			Integer parentid = GroupService.getParents(groupId, tagId);
			logger.info("jefe parentid: "+ parentid);
			ITObject resData = GroupService.findMember(groupId, parentid, parentid, parentid.toString());
			sendResponse(0, resData);	
			}else{
		Integer parentid = GroupService.getParents(groupId, tagId);
			ITObject resData = GroupService.findMember(groupId, uid, tagId, parentid.toString());
		sendResponse(0, resData);	
	}
		
	}

	@ActionKey(value = "create_group", validate = WebInterceptor.V_SESSION)
	public final void createGroup() throws Exception {
		String session = getSession();
		ITObject reqData = getParams();
		String name = reqData.getString("name").trim();
		// The name is checked twice. It must be non-empty after trim, and still non-empty after
		// emoji filtering, so a name made only of filtered characters is refused with code 1.
		if (StringUtil.isEmpty(name)) {
			throw new WebException(1);
		}

		name = StringUtil.filterEmoji(name);
		if (StringUtil.isEmpty(name))
			throw new WebException(1);
		AccountBean acc = AccountCache.getAccount(session);
		int type = reqData.getInt("type");
		int pay_type = reqData.getInt("pay_type");
		int num = 0;
		if(reqData.containsKey("num")){
			num = reqData.getInt("num");
		}
		{
			Jedis jedis0 = Redis.use("group1_db0").getJedis();
			try {
				// Only an account whose Redis hash (in group1_db0) holds "mng" equal to exactly
				// "2" may create a group; a missing field or any other value gives code 1.
				String mng = jedis0.hget(acc.redis_key, "mng");
				if(StringUtil.isEmpty(mng) || !mng.equals("2")){
					throw new WebException(1);
				}
			} finally {
				// Closing in finally returns the connection even when the permission check throws.
				jedis0.close();
			}
		}
		
		ITObject info = GroupService.createGroup(name, acc.id, type, pay_type, num);
		
		// A null result from createGroup is reported as code 1; on success the new group's data is
		// sent under "info".
		if(info != null){
			ITObject resData = TObject.newInstance();
			resData.putTObject("info", info);
			sendResponse(0, resData);
		}else{
			throw new WebException(1);
		}
	}

	@ActionKey(value = "enter_group", validate = 3)
	public final void enterGroup() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");
		AccountBean acc = AccountCache.getAccount(session);
		// A null result means the caller could not enter the group, and is turned into code 1.
		ITObject resData = GroupService.enterGroup( groupId, acc.id);
		if (resData == null) {
			throw new WebException(1);
		}
		sendResponse(0, resData);

	}
	@ActionKey(value = "enter_group_3", validate = 3)
	public final void enterGroup3() throws Exception {

		ITObject reqData = getParams();
		// The whole request sits in the RSA-encrypted "data" field; after decryption it must be a
		// JSON object with deviceCode and id.
		String decryptedText = RSAUtils.decrypt(reqData.getString("data"));
		JsonObject object = new Gson().fromJson(decryptedText, JsonObject.class);

		// JsonElement.toString keeps the quotes of a JSON string, so they are stripped. For
		// example "\"A1\"" becomes A1, and id given as "\"12\"" or 12 both parse to 12.
		String deviceCode = object.get("deviceCode").toString().replaceAll("\"", "");
		Integer id = Integer.parseInt(object.get("id").toString().replaceAll("\"", ""));


		/***
		 * 设备码在 redis 的封禁列表中则不允许进入
		 */
		Jedis jedis1 = Redis.use("group1_db1").getJedis();
		try {
			// The whole "bandevice" set from group1_db1 is loaded and compared case-insensitively,
			// so "ab12" matches a stored "AB12"; the cost grows with the set size.
			Set<String> banDeviceList = jedis1.smembers("bandevice");
			for(String banDevice : banDeviceList){
				if(banDevice.equalsIgnoreCase(deviceCode)){
					throw new WebException(1);
				}
			}
			// The session lookup and the group entry sit inside the try so the Redis connection is
			// closed on every path, including a ban hit.
			String session = getSession();
			AccountBean acc = AccountCache.getAccount(session);
			ITObject resData = GroupService.enterGroup( id, acc.id);
			if (resData == null) {
				throw new WebException(1);
			}
			sendResponse(0, resData);
		} finally {
			jedis1.close();

		}


	}

	@ActionKey(value = "add_play", validate = 3)
	public final void addPlay() throws Exception {
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		int hpOnOff =reqData.getInt("hpOnOff");
		int groupType = reqData.getInt("gtype");
		// A group of gtype 2 needs hpOnOff switched on; the combination hpOnOff 0 and gtype 2 is
		// refused with 1028 before any other field is read.
		if(hpOnOff == 0 && groupType == 2)
			throw new WebException(1028);
		
		int gameId = reqData.getInt("gameId");
		ITObject config = reqData.getTObject("config");
		String name = reqData.getString("name");
		// deskId is optional and defaults to 0; config and hpData are passed as nested objects
		// without checks here.
		int deskId = reqData.containsKey("deskId") ? reqData.getInt("deskId") : 0;
		ITObject hpData = reqData.getTObject("hpData");
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		
		ITObject obj = GroupService.addPlay(groupId, gameId, name, deskId, config, hpData, hpOnOff, acc.id);
		sendResponse(0, obj);
	}

	@ActionKey(value = "del_play", validate = 23)
	public final void delPlay() throws Exception {
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		int pid = reqData.getInt("pid");
		// The int returned by delPlay is sent as the response code, so its success and failure
		// values are defined by GroupService.
		int result = GroupService.delPlay(groupId, pid);
		sendResponse(result, null);
	}

	@ActionKey(value = "get_player_info", validate = 3)
	public final void getPlayerInfo() throws Exception {
		ITObject reqData = getParams();
		int tagId = reqData.getInt("tagId");

		// The account is found by the requested id, not by session. An unknown id answers code 1,
		// and only uid, nick and portrait are returned.
		AccountBean acc = AccountCache.getAccount(tagId);
		if (acc == null) {
			sendResponse(1, null);
			return;
		}

		ITObject obj = TObject.newInstance();
		obj.putInt("uid", tagId);
		obj.putString("nick", acc.nick);
		obj.putString("portrait", acc.portrait);
		sendResponse(0, obj);

	}

	@ActionKey(value = "invite_group_member", validate = 67)
	public final void addMember() throws Exception {
		String session = getSession();
		ITObject reqData = getParams();
		AccountBean acc = AccountCache.getAccount(session);
		int groupId = reqData.getInt("id");
		int tagId = reqData.getInt("tagId");
		// A caller cannot invite itself (code 1).
		if (acc.id == tagId)
			throw new WebException(1);
		int result = GroupService.addMember(groupId, acc.id, tagId);
		// Any non-zero service result is rethrown as a WebException with that same code.
		if (result != 0) {
			throw new WebException(result);
		}
		sendResponse(0, null);
	}

	@ActionKey(value = "group_kick", validate = 67)
	public final void delMember() throws Exception {
		String session = getSession();
		ITObject reqData = getParams();
		AccountBean acc = AccountCache.getAccount(session);
		int groupId = reqData.getInt("id");
		int tagId = reqData.getInt("tagId");
		// Kicking oneself is refused with code 1 before the service is called.
		if (acc.id == tagId)
			throw new WebException(1);

		GroupService.delMember(groupId, acc.id, tagId);
		sendResponse(0, null);
	}
	
	@ActionKey(value = "get_kick_log", validate = 67)
	public final void getKickLog() throws Exception {
		String session = getSession();
		ITObject reqData = getParams();
		AccountBean acc = AccountCache.getAccount(session);
		int groupId = reqData.getInt("id");
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		
		ITArray arr = GroupService.getKickLog(groupId, acc.id, limit, num);
		
		ITObject rspData = new TObject();
		rspData.putTArray("data", arr);
		sendResponse(0, rspData);
		// The log line runs after the response has already been sent.
		logger.info("getKickLog: " + rspData);
	}

	@ActionKey(value = "ban_member", validate = 67)
	public final void banMember() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");
		int tagId = reqData.getInt("tagId");
		int ban = reqData.getInt("ban");
		int optType = reqData.getInt("opType");
		AccountBean acc = AccountCache.getAccount(session);
		// There is no self check here, unlike black_member; optType and ban are passed on as
		// given.
		GroupService.banMember(groupId, acc.id, tagId, optType, ban);
		sendResponse(0, null);
	}
	
	@ActionKey(value = "black_member", validate = 3)
	public final void blackMember() throws Exception 
	{
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");
		int tagId = reqData.getInt("tagId");
		int ban = reqData.getInt("ban");
		int ban_rate = reqData.getInt("ban_rate");
		int ban_max_value = reqData.getInt("ban_max_value");
		int optType = reqData.getInt("opType");
		AccountBean acc = AccountCache.getAccount(session);
		
		// Blacklisting oneself is refused with 1014.
		if (acc.id == tagId)
			throw new WebException(1014);

		GroupService.blackMember(groupId, acc.id, tagId, optType, ban, ban_rate, ban_max_value);
		// The response echoes the request values rather than reading them back, and ban_value is
		// always reported as 0.
		ITObject resData = TObject.newInstance();
		resData.putInt("ban", ban);
		resData.putInt("playerid", tagId);
		resData.putInt("groupid",  groupId);
		resData.putInt("ban_rate", ban_rate);
		resData.putInt("ban_max_value", ban_max_value);
		resData.putInt("ban_value", 0);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "get_black_member", validate = 67)
	public final void getBlackMember() throws Exception 
	{
		ITObject reqData = getParams();
		logger.info("set begin:"+reqData);
		getSession();
		int groupId = reqData.getInt("id");
		int tagId = reqData.getInt("tagId");
		// This is the member's hash key in group1_db10.
		String gm_key = GroupMemberCache.genKey(groupId, tagId);
		ITObject resData = TObject.newInstance();
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try 
		{
			// A member hash may name another hash in group_black_key; the black settings are then
			// read from that hash, otherwise from the member's own.
			String black_key = jedis10.hget(gm_key, "group_black_key");
			if(StringUtil.isEmpty(black_key))
				black_key = gm_key;
			
			String black = jedis10.hget(black_key, "black");
			String group_black = jedis10.hget(black_key, "group_black");
			String black_rate = jedis10.hget(black_key, "group_black_rate");
			// A missing numeric field is replaced by "0" so that parseInt below does not fail on
			// null.
			if(StringUtil.isEmpty(black_rate))
				black_rate = "0";
			String black_max_value = jedis10.hget(black_key, "group_black_max_value");
			if(StringUtil.isEmpty(black_max_value))
				black_max_value = "0";
			String black_value = jedis10.hget(black_key, "group_black_now_value");
			if(StringUtil.isEmpty(black_value))
				black_value = "0";
			resData.putInt("ban_rate", Integer.parseInt(black_rate));
			resData.putInt("ban_max_value", Integer.parseInt(black_max_value));
			resData.putInt("ban_value", Integer.parseInt(black_value));
			// Only the stored values "0", "1" and "2" are passed through; anything else, including
			// a missing field, is reported as 0. For example a stored "3" reads back as black 0.
			if(StringUtil.isNotEmpty(black) && black.equals("0")){
				resData.putInt("black", 0);
			}else if(StringUtil.isNotEmpty(black) && black.equals("1")){
				resData.putInt("black", 1);
			}else if(StringUtil.isNotEmpty(black) && black.equals("2")){
				resData.putInt("black", 2);
			}
			else{
				resData.putInt("black", 0);
			}
			
			// Same mapping for group_black: only "0", "1" and "2" survive, all else becomes 0.
			if(StringUtil.isNotEmpty(group_black) && group_black.equals("0")){
				resData.putInt("group_black", 0);
			}else if(StringUtil.isNotEmpty(group_black) && group_black.equals("1")){
				resData.putInt("group_black", 1);
			}else if(StringUtil.isNotEmpty(group_black) && group_black.equals("2")){
				resData.putInt("group_black", 2);
			}else{
				resData.putInt("group_black", 0);
			}
		} finally {
			jedis10.close();
		}
		logger.info("set end:"+reqData);
		resData.putInt("playerid", tagId);
		resData.putInt("groupid", groupId);
		sendResponse(0, resData);
	}

	@ActionKey(value = "ban_play", validate = 23)
	public final void banPlay() throws Exception {
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		int pid = reqData.getInt("pid");
		int ban = reqData.getInt("ban");
		GroupService.banPlay(groupId, pid, ban);
		sendResponse(0, null);
	}

	@ActionKey(value = "mark_play", validate = 23)
	public final void markPlay() throws Exception {
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		int pid = reqData.getInt("pid");
		boolean mark = reqData.getBoolean("mark");
		// At most 5 plays may be marked per group.
		final int GROUP_MAX_MARK_PLAY = 5;
		int iMark = (mark) ? 1 : 0;
		int count = GroupService.getMarkedPlayCount(groupId);

		// Only marking is limited. With count 5 and mark true the answer is code 1, while mark
		// false still goes through at any count.
		if (1 == iMark && count >= GROUP_MAX_MARK_PLAY) {
			sendResponse(1, null);
			return;
		}
		logger.info("GROUP_MARK_PLAY count = " + count);
		GroupService.markPlay(groupId, pid, iMark);
		logger.info("GROUP_MARK_PLAY count ================> OK");
		sendResponse(0, null);
	}

	@ActionKey(value = "update_info", validate = 7)
	public final void updateGroupInfo() throws Exception {
		ITObject reqData = getParams();
		// The name rules match create_group: it must be non-empty after trim and after emoji
		// filtering, or code 1.
		String name = reqData.getString("name").trim();

		if (StringUtil.isEmpty(name))
			throw new WebException(1);
		name = StringUtil.filterEmoji(name);
		if (StringUtil.isEmpty(name))
			throw new WebException(1);

		int groupId = reqData.getInt("id");

		// The whole request is passed on, so the service can read more fields than the name.
		GroupService.updateGroupInfo(groupId, name, reqData);
		sendResponse(0, null);
	}

	@ActionKey(value = "set_member_mgr", validate = 7)
	public final void updateMgrLev() throws Exception {

		String session = getSession();
		ITObject reqData = getParams();
		int tagId = reqData.getInt("tagId");
		AccountBean acc = AccountCache.getAccount(session);
		// A member cannot change its own manager level (code 1).
		if (acc.id == tagId) {
			throw new WebException(1);
		}
		int groupId = reqData.getInt("id");
		int opt = reqData.getInt("opt");

		ITObject resData = GroupService.updateMemberMgr(groupId, tagId, opt);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "set_partner", validate = 67)
	public final void setParent() throws Exception {

		String session = getSession();
		ITObject reqData = getParams();
		int tagId = reqData.getInt("tagId");
		AccountBean acc = AccountCache.getAccount(session);
		if (acc.id == tagId) {
			throw new WebException(1);
		}
		int groupId = reqData.getInt("id");
		int opt = reqData.getInt("opt");
		ITObject resData = TObject.newInstance();
		// opt 2 cancels the partner link; any other value sets it. The empty object made above is
		// replaced by the service result either way.
		if(opt == 2){
			resData = GroupService.cancelParent(groupId, acc.id, tagId);
		}else{
			resData = GroupService.setParent(groupId, acc.id, tagId);
		}
		
		sendResponse(0, resData);
	}

	@ActionKey(value = "set_reward", validate = 67)
	public final void setReward() throws Exception {
		String session = getSession();
		ITObject reqData = getParams();
		int tagId = reqData.getInt("tagId");
		AccountBean acc = AccountCache.getAccount(session);
		if (acc.id == tagId)
			throw new WebException(1);

		int groupId = reqData.getInt("id");
		int value = reqData.getInt("value");
		int pid = reqData.getInt("pid");
		int partnerLev = reqData.getInt("partnerLev");
		boolean all = reqData.getBoolean("all");
		int isSingle = 0;
		// "single" is optional and defaults to 0 when reading it throws.
		try {
			isSingle = reqData.getInt("single");
		} catch (Exception e) {
		}

		// The service's return value is sent as the response code.
		int result = GroupService.setReward(groupId, acc.id, tagId, partnerLev, pid, value, all, isSingle);
		sendResponse(result, null);
	}
	
	@ActionKey(value = "set_xipai_reward", validate = 67)
	public final void setXiPaiReward() throws Exception {
		String session = getSession();
		ITObject reqData = getParams();
		int tagId = reqData.getInt("tagId");
		AccountBean acc = AccountCache.getAccount(session);
		if (acc.id == tagId)
			throw new WebException(1);

		int groupId = reqData.getInt("id");
		int value = reqData.getInt("value");
		int pid = reqData.getInt("pid");
		int partnerLev = reqData.getInt("partnerLev");
		boolean all = reqData.getBoolean("all");
		int isSingle = 0;
		try {
			isSingle = reqData.getInt("single");
		} catch (Exception e) {
		}

		// Same flow as set_reward, but stored through setXiPaiReward.
		int result = GroupService.setXiPaiReward(groupId, acc.id, tagId, partnerLev, pid, value, all, isSingle);
		sendResponse(result, null);
	}
	
	@ActionKey(value = "get_rewards", validate = 67)
	public final void getRewards() throws Exception {
		String session = getSession();
		ITObject reqData = getParams();
		int tagId = reqData.getInt("tagId");
		AccountBean acc = AccountCache.getAccount(session);

		int groupId = reqData.getInt("id");
		int partnerLev = reqData.getInt("partnerLev");
		ITObject resData = TObject.newInstance();
		// getRewards fills resData in place instead of returning it.
		GroupService.getRewards(groupId, acc.id, tagId, partnerLev, resData);
		sendResponse(0, resData);
	}

	@ActionKey(value = "update_member_hp", validate = 195)
	public final void updateMemberHp() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");

		// hp is required and must not be 0; a failed read or 0 ends with code 1.
		int hp = 0;
		try {
			hp = reqData.getInt("hp");
		} catch (Exception e) {
			logger.info("jefe_test: " + e);
			throw new WebException(1);
		}
		if (hp == 0)
			throw new WebException(1);
		int tag = reqData.getInt("tag");
		AccountBean acc = AccountCache.getAccount(session);
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		
		try 
		{
			// hp below 0 pulls value from the target. It is refused with 1034 while either the
			// caller or the target is in a room, as checked by GroupRoomService.checkRoom.
			if (hp < 0) {
				if (GroupRoomService.checkRoom(groupId, acc.id))
					throw new WebException(1034);

				if (GroupRoomService.checkRoom(groupId, tag))
					throw new WebException(1034);
			}

			String uidKey = GroupMemberCache.genKey(groupId, acc.id);
			// Balances are parsed as long so that stored values above Integer.MAX_VALUE can be
			// detected: 1047 for the caller's and 1048 for the target's. A missing "hp" field
			// makes parseLong throw.
			long uid_hp = Long.parseLong(jedis10.hget(uidKey, "hp"));
			if(uid_hp > Integer.MAX_VALUE)
				throw new WebException(1047);
			
			String tagKey = GroupMemberCache.genKey(groupId, tag);
			long tag_hp = Long.parseLong(jedis10.hget(tagKey, "hp"));
			if(tag_hp > Integer.MAX_VALUE)
				throw new WebException(1048);
			
			// Between two members, a negative hp moves |hp| from target to caller and a positive
			// hp moves hp from caller to target. For example, with the caller at 100, the target
			// at 30 and hp -50, the target's 30 is below 50, giving 1026.
			if (acc.id != tag) {
				if (hp < 0) 
				{
					// The caller's balance after receiving must still fit in an int.
					if(uid_hp + Math.abs(hp) > Integer.MAX_VALUE)
						throw new WebException(1047);
					
					if (tag_hp < Math.abs(hp))
						throw new WebException(1026);
				} 
				else if (hp > 0) 
				{
					// The giving side must hold at least hp, and the receiving side must stay
					// within int range.
					if (uid_hp < hp)
						throw new WebException(1026);
					
					if(tag_hp + Math.abs(hp) > Integer.MAX_VALUE)
						throw new WebException(1048);
				}
				GroupMemberBean mng_bean = GroupCache.getMember(groupId, acc.id);
				// When the caller has lev 1, an extra service call applies -hp to the caller's own
				// record, with the flag true and the target passed last; members of other levels
				// skip it.
				if (mng_bean != null && mng_bean.lev == 1) // 盟主
				{
					GroupService.updateMemberHp(groupId, acc.id, acc.id, -hp, true, tag);
				}
			}
			else
			{
				// When the caller targets itself, a withdrawal needs a balance of at least |hp|
				// and a deposit must keep the balance within int range.
				if (hp < 0)
				{
					if (uid_hp < Math.abs(hp))
						throw new WebException(1026);
				} 
				else if (hp > 0)
				{
					if(uid_hp + Math.abs(hp) > Integer.MAX_VALUE)
						throw new WebException(1047);
				}
			}
		} 
		catch (Exception e) 
		{
			throw e;
		} 
		finally
		{
			// The Redis connection is released before the final update, so the update below runs
			// after all checks have passed and without holding the connection.
			jedis10.close();
		}

		// The main update always runs with flag false and 0 as the last argument, moving hp from
		// the caller's side to tag.
		ITObject resData = GroupService.updateMemberHp(groupId, acc.id, tag, hp, false, 0);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "update_member_score", validate = 195)
	public final void updateMemberScore() throws Exception{
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");
		int score = reqData.getInt("score");
		int tag = reqData.getInt("tag");

		AccountBean acc = AccountCache.getAccount(session);
		// The score change is passed through without checks in the controller; limits belong to
		// GroupService.
		GroupService.updateMemberScore(groupId, acc.id, tag, score);
		sendResponse(0, null);
	}
	
	@ActionKey(value = "update_member_queueid", validate = 195)
	public final void updateMemberQueueid() throws Exception{
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");
		int queueid = reqData.getInt("queueid");
		int tag = reqData.getInt("tag");

		AccountBean acc = AccountCache.getAccount(session);
		// The queue id is forwarded as given for member tag.
		GroupService.updateMemberQueue(groupId, acc.id, tag, queueid);
		sendResponse(0, null);
	}
	
	@ActionKey(value = "update_member_seeid", validate = 195)
	public final void updateMemberSeeid() throws Exception{
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");
		int seeid = reqData.getInt("seeid");
		int tag = reqData.getInt("tag");

		AccountBean acc = AccountCache.getAccount(session);
		// The see id is forwarded as given for member tag.
		GroupService.updateMemberSee(groupId, acc.id, tag, seeid);
		sendResponse(0, null);
	}
	

	@ActionKey(value = "get_take_info", validate = 259)
	public final void getTakeInfo() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");

		int tagId = 0;
		// An absent or zero tagId falls back to the caller, so a member sees its own take info by
		// default.
		try {
			tagId = reqData.getInt("tagId");
		} catch (Exception e) {
 
		}
		AccountBean acc = AccountCache.getAccount(session);
		if (tagId == 0) {
			tagId = acc.id;
		}
		ITObject resData = GroupService.getTakeInfo(groupId, acc.id, tagId);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "take_hp", validate = 387)
	public final void takeHp() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");
		int hp = reqData.getInt("hp");
		
		AccountBean acc = AccountCache.getAccount(session);
		int tagId = 0;
		// An absent or zero tagId means the caller takes its own hp.
		try {
			tagId = reqData.getInt("tagId");
		} catch (Exception e) {
		}
		
		if(tagId == 0)
			tagId = acc.id;
		
		ITObject resData = GroupService.takeHp(groupId, acc.id, tagId, hp);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "group_take_hp", validate = 7)
	public final void groupTakeHp() throws Exception 
	{
		ITObject reqData = getParams();
		logger.info("reqData:" + reqData);
		String session = getSession();
		int groupId = reqData.getInt("id");
		int tagId = reqData.getInt("tagId"); // 成员
		AccountBean acc = AccountCache.getAccount(session);
		// Takes hp for member tagId with the caller as operator; nothing is returned to the
		// client.
		GroupService.groupTakeHp(groupId, acc.id, tagId);
		sendResponse(0, null);
	}

	@ActionKey(value = "get_bank_hp", validate = 3)
	public final void getBankHp() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");
		AccountBean acc = AccountCache.getAccount(session);

		int tagId = 0;
		// An absent or zero tagId shows the caller's own bank.
		try {
			tagId = reqData.getInt("tagId");
		} catch (Exception e) {
		}
		if (tagId == 0)
			tagId = acc.id;
		ITObject resData = GroupService.getBankInfo(groupId, acc.id, tagId);
		sendResponse(0, resData);
	}

	@ActionKey(value = "take_bank_hp", validate = 131)
	public final void takeBankHp() throws Exception {
		ITObject reqData = getParams();
		logger.info("取出保险箱：" + reqData);
		String session = getSession();
		int groupId = reqData.getInt("id");
		int hp = reqData.getInt("hp");

		AccountBean acc = AccountCache.getAccount(session);
		int tagId = 0;
		// An absent or zero tagId withdraws from the caller's own bank.
		try {
			tagId = reqData.getInt("tagId");
		} catch (Exception e) {
		}

		if (tagId == 0)
			tagId = acc.id;

		ITObject resData = GroupService.takeBankHp(groupId, acc.id, tagId, hp);
		logger.info("取出保险箱：" + resData);
		sendResponse(0, resData);
	}

	@ActionKey(value = "save_bake_hp", validate = 131)
	public final void saveBankHp() throws Exception {
		ITObject reqData = getParams();
		logger.info("存入保险箱：" + reqData);
		String session = getSession();
		int groupId = reqData.getInt("id");
		int hp = reqData.getInt("hp");

		AccountBean acc = AccountCache.getAccount(session);
		int tagId = 0;
		// An absent or zero tagId deposits into the caller's own bank.
		try {
			tagId = reqData.getInt("tagId");
		} catch (Exception e) {
		}

		if (tagId == 0)
			tagId = acc.id;
		ITObject resData = GroupService.saveBankHp(groupId, acc.id, tagId, hp);
		sendResponse(0, resData);
	}

	@ActionKey(value = "get_partner_data", validate = 67)
	public final void getPartnerInfos() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");

		int limit = 0;
		int num = 0;
		int simpleAll = reqData.getInt("simple_all");
		// Paging is read only when simple_all is 0; otherwise limit and num stay 0.
		if (simpleAll == 0) {
			limit = reqData.getInt("limit");
			num = reqData.getInt("num");
		}

		// diff is true only when a positive tagId was sent. A missing tagId leaves diff false and
		// then falls back to the caller.
		boolean diff = false;
		int tagId = 0;
		try {
			tagId = reqData.getInt("tagId");
			if (tagId > 0) {
				diff = true;
			}
		} catch (Exception e) {
		}

		AccountBean acc = AccountCache.getAccount(session);

		if (tagId == 0) {
			tagId = acc.id;
		}
		ITObject resData = GroupService.getPartnerInfos(groupId, acc.id, tagId, limit, num, simpleAll, diff);

		sendResponse(0, resData);
	}

	@ActionKey(value = "query_partner_data", validate = 67)
	public final void queryPartnerInfos() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");

		int qid = 0;
		String tagName = "";
		// Both qid and tagName are required; if either read fails the call ends with code 0 and no
		// data.
		try {
			qid = reqData.getInt("qid");
			tagName = reqData.getUtfString("tagName");
		} catch (Exception e) {
			sendResponse(0, null);
			return;
		}

		AccountBean acc = AccountCache.getAccount(session);
		ITObject resData = GroupService.queryPartnerInfos(groupId, acc.id, qid, tagName);
		sendResponse(0, resData);
	}

	@ActionKey(value = "set_mgr_permission", validate = 7)
	public final void setMgrPermission() throws Exception {
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		int tagId = reqData.getInt("tagId");
		int permission = reqData.getInt("permission");

		// The permission value is stored for tagId as given; the caller is not passed on.
		GroupService.setMgrPermission(groupId, tagId, permission);
		sendResponse(0, null);
	}

	@ActionKey(value = "get_ban_desk_list", validate = 35)
	public final void getBanDeskList() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		int tagId = reqData.getInt("tagId");
		// A member cannot read its own banned-desk list (code 1).
		if (acc.id == tagId) {
			throw new WebException(1);
		}
		int groupId = reqData.getInt("id");

		ITArray arr = GroupService.getBanDeskList(groupId, acc.id, tagId);

		ITObject resData = TObject.newInstance();
		resData.putTArray("ban_list", arr);
		sendResponse(0, resData);
	}

	@ActionKey(value = "set_ban_desk", validate = 35)
	public final void setBanDesk() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		int tagId = reqData.getInt("tagId");

		if (acc.id == tagId) {
			throw new WebException(1);
		}
		int groupId = reqData.getInt("id");

		// ban_list holds the desks to ban and del_list the desks to lift; both are passed on
		// unchanged.
		ITArray ban_list = reqData.getTArray("ban_list");
		ITArray del_list = reqData.getTArray("del_list");

		GroupService.setBanDesk(groupId, acc.id, tagId, ban_list, del_list);
		sendResponse(0, null);
	}

	@ActionKey(value = "move_partner", validate = 7)
	public final void movePartner() throws Exception {
		ITObject reqData = getParams();
		int tagId = reqData.getInt("tagId");
		int parId = reqData.getInt("parId");
		int groupId = reqData.getInt("id");

		// Moves member tagId under partner parId; the caller's identity is not passed to the
		// service.
		ITObject resData = GroupService.movePartner(groupId, parId, tagId);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "get_mail_list", validate = 3)
	public final void getMailList() throws Exception{
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");
		int uid = reqData.getInt("uid");
		AccountBean acc = AccountCache.getAccount(session);
		// The uid in the request must be the session account, so a member can only read its own
		// mail (code 1 otherwise).
		if(acc.id != uid )
			throw new WebException(1);
		
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		
		ITArray arr = GroupService.getMailList(groupId, uid, limit, num);
		ITObject resData = TObject.newInstance();
		resData.putTArray("mail_list", arr);
		sendResponse(0, resData);
	}
	
	@ActionKey(value = "del_mail_all", validate = 3)
	public final void delMailAll() throws Exception{
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");
		int uid = reqData.getInt("uid");
		AccountBean acc = AccountCache.getAccount(session);
		// The same check as get_mail_list: only the owner of the mailbox may clear it.
		if(acc.id != uid )
			throw new WebException(1);
		
		GroupService.delMailAll(groupId, uid);
		sendResponse(0, null);
	}
	
	@ActionKey(value = "set_auto_score", validate = 67)
	public final void setPartenerAutoScore() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		int groupId = reqData.getInt("id");
		int tagId = reqData.getInt("uid");
		int score = reqData.getInt("score");

		AccountBean acc = AccountCache.getAccount(session);
		int result = GroupService.setPartenerAutoScore(groupId, acc.id, tagId, score);
		// The service's result is mapped so that 0 becomes response code -1 and any other value
		// becomes 0.
		if(result == 0){
			sendResponse(-1, null);
		}else{
			sendResponse(0, null);
		}
	}
	
	@ActionKey(value = "get_xingyunhao_info", validate = 7)
	public final void getXingyunhaoInfo() throws Exception {
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		
		int limit = reqData.getInt("limit");
		int num = reqData.getInt("num");
		int tt = reqData.getInt("tt");
		int beginTime = 0;
		int endTime = 0;
		// The time range bt and et is read only when tt is 0; for other tt values both stay 0.
		if(tt == 0){
			beginTime = reqData.getInt("bt");
			endTime = reqData.getInt("et");
		}
		ITObject resData = GroupLogService.getXingYunHaoMember(groupId, limit, num, tt, beginTime, endTime);
		sendResponse(0, resData);
	}
	@ActionKey(value = "group_reset_password", validate = 67)
	public final void resetPassword() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		int tagId = reqData.getInt("tagId");
		// checkRights must pass before the account row is changed.
		checkRights(reqData.getInt("id"), acc.id, tagId);
		String password = reqData.getString("password");
		// The new password is stored as the MD5 hash of the given string; tagId is an int, so the
		// id part is always numeric.
		String sql = "UPDATE account SET password='" + Utils.getMD5Hash(password) + "'  where id=" + tagId;
		DataBase.use().executeUpdate(sql);
		sendResponse(0,null);
	}
	
	@ActionKey(value = "group_reset_lock", validate = 67)
	public final void resetLock() throws Exception {
		ITObject reqData = getParams();
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		int curId = acc.id;
		int tagId = reqData.getInt("tagId");
		int lockType = reqData.getInt("lockType");
		// Same rights check as the password reset; lockType is written as given.
		checkRights(reqData.getInt("id"), curId, tagId);
		
		String sql = "UPDATE account SET is_lock=?  where id=?";
		// Both values are turned into strings to fit executeUpdateLogin's String[] parameters.
		String[] params1 = new String[2];
		params1[0] = lockType + "";
		params1[1] = tagId + "";
		DataBase.use().executeUpdateLogin(sql, params1);
		sendResponse(0,null);
	}
	@ActionKey(value = "get_partner", validate = 67)
	public final void getPartner() throws Exception {
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		GroupBean gb = GroupCache.getGroup(groupId);
		logger.info("查看伞下合伙人数据get_partner");
		String session = getSession();
		AccountBean acc = AccountCache.getAccount(session);
		// The result comes from getAllPartner(groupId, caller) in either branch.
		if(gb.owner == acc.id ){
		ITObject resData = GroupService.getAllPartner(groupId,acc.id);
		sendResponse(0, resData);
		}else{
		ITObject resData = GroupService.getAllPartner(groupId,acc.id);
		sendResponse(0, resData);	
		}
		
	}
	
	@ActionKey(value = "ban_member_play", validate = 7)
	public final void banMemberPlay() throws Exception 
	{
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		int uid = reqData.getInt("uid");
		
		// With no "pids" key every play limit of the member is cleared; otherwise the array's text
		// form is stored as the play list.
		if(!reqData.containsKey("pids")){
			GroupService.cleanMemberPlay(groupId, uid);
		} else{
			ITArray pids = reqData.getTArray("pids");
			GroupService.banMemberPlay(groupId, pids.toString(), uid);
		}
		sendResponse(0, null);
	}
	
	@ActionKey(value = "ban_member_play_set", validate = 7)
	public final void banMemberPlaySet() throws Exception 
	{
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		int uid = reqData.getInt("uid");
		
		// Returns the member's stored play list under "pids".
		ITArray list = GroupService.getMemberPlayList(groupId, uid);
		ITObject resData = TObject.newInstance();
		resData.putTArray("pids", list);
		sendResponse(0, resData);
	}
	

	
	/** Acting on another account: both are members, and uid ranks above tagId or (lev 3 and up) is its parent. */
	private static void checkRights(int groupId, int uid, int tagId) throws Exception {
		// Acting on oneself always passes, with no membership check.
		if (uid == tagId)
			return;
		GroupMemberBean mng_bean = GroupCache.getMember(groupId, uid);
		GroupMemberBean tag_bean = GroupCache.getMember(groupId, tagId);
		if (mng_bean == null || tag_bean == null)
			throw new WebException(1002);
		// Below lev 3, the caller's lev number must be strictly smaller than the target's. For
		// example, caller 1 and target 1 gives 1014, while caller 2 and target 3 passes.
		if (mng_bean.lev < 3 && tag_bean.lev <= mng_bean.lev)
			throw new WebException(1014);
		// From lev 3 up, only an account in the target's parent chain passes, whatever the
		// target's lev.
		if (mng_bean.lev >= 3 && !Utility.getMemberParents(groupId, tagId).contains(uid))
			throw new WebException(1014);
	}
}
