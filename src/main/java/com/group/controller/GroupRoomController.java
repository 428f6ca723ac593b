/*
 * Handles room actions for a group: matching a room, joining a given room and deleting one, each
 * delegating to GroupRoomService and replying with code 0. Match and join first load the caller's
 * account and the group, and reject the group's owner with 1025. Delete takes only the group and
 * room ids.
 */
package com.group.controller;

import com.data.bean.AccountBean;
import com.data.bean.GroupBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupCache;
import com.group.service.GroupRoomService;
import com.taurus.core.entity.ITObject;
import com.taurus.core.routes.ActionKey;
import com.taurus.web.Controller;
import com.taurus.web.WebException;

public class GroupRoomController extends Controller {

	@ActionKey(value = "match_room", validate = 3)
	public final void matchRoom() throws Exception {

		String session = getSession();

		ITObject reqData = getParams();

		int groupId = reqData.getInt("id");
		int pid = reqData.getInt("pid");

		String platform = reqData.getString("platform");
		
		// is_null is false unless the key is present. The session itself is passed to the service
		// along with pid and platform.
		boolean is_null = reqData.containsKey("is_null") ? reqData.getBoolean("is_null") : false;

		logger.info("matchRoom() ==> pid = " + pid);

		AccountBean acc = AccountCache.getAccount(session);

		GroupBean gb = GroupCache.getGroup(groupId);

		// The owner check comes before the service call, so a request from the owner never reaches
		// matchRoom.
		if (acc.id == gb.owner) {
			throw new WebException(1025);
		}

		ITObject resData = GroupRoomService.matchRoom(groupId, pid, session, platform, is_null);
		sendResponse(0, resData);
	}

	@ActionKey(value = "join_room", validate = 3)
	public final void joinRoom() throws Exception {

		String session = getSession();
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		String roomid = reqData.getString("room_id");
		String platform = reqData.getString("platform");

		AccountBean acc = AccountCache.getAccount(session);

		GroupBean gb = GroupCache.getGroup(groupId);

		// Same owner rejection as match_room, applied before joining by room_id.
		if (acc.id == gb.owner) {
			throw new WebException(1025);
		}

		ITObject resData = GroupRoomService.joinRoom(groupId, roomid, session, platform);
		sendResponse(0, resData);
	}

	/**
	 * The action key has a double underscore; requests must use del__room exactly.
	 */
	@ActionKey(value = "del__room", validate = 7)
	public final void delRoom() throws Exception {
		ITObject reqData = getParams();
		int groupId = reqData.getInt("id");
		String roomId = reqData.getString("roomId");
		ITObject obj = GroupRoomService.delRoom(groupId, roomId);
		sendResponse(0, obj);
	}

}
