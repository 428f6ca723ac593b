/*
 * Turns each group change into one published message. The public methods fix the command name and
 * pass their fields to publish as alternating name/value arguments; publish builds the TObject,
 * turns it into JSON and sends it. Every call takes and closes its own connection, so callers
 * share no state and need no order of calls.
 */
package com.group.service;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;

import redis.clients.jedis.Jedis;

/**
 * Announces group changes on the Redis channel "group_evt": one JSON message per call,
 * {"cmd": method name, "gid": ..., the other arguments under their parameter names}.
 * Never throws to its caller; a failed publish is only logged.
 */
public class GroupPublisherService {

	private static final Logger log = Logger.getLogger(GroupPublisherService.class);

	/** args are name/value pairs; values are Integer, Boolean or String. */
	private static void publish(String cmd, int gid, Object... args) {
		try (Jedis jedis0 = Redis.use().getJedis()) {
			ITObject data = TObject.newInstance();
			data.putString("cmd", cmd);
			data.putInt("gid", gid);
			// Pairs are read two at a time, so args must have an even length; an odd count throws
			// out of range, and that failure only reaches the log.
			for (int i = 0; i < args.length; i += 2) {
				String name = (String) args[i];
				Object value = args[i + 1];
				// A value that is neither Integer nor Boolean is cast to String; any other type
				// throws ClassCastException and nothing is sent.
				if (value instanceof Integer) data.putInt(name, (Integer) value);
				else if (value instanceof Boolean) data.putBoolean(name, (Boolean) value);
				else data.putString(name, (String) value);
			}
			// Redis pub/sub keeps no messages, so a subscriber that is not connected at this
			// moment never sees the event.
			jedis0.publish("group_evt", data.toJson());
		} catch (Exception e) {
			log.error("publish " + cmd + " failed", e);
		}
	}

	public static void delGroupEvt(int gid) {
		publish("delGroupEvt", gid);
	}

	public static void updateJoinsEvt(int gid, int joins) {
		publish("updateJoinsEvt", gid, "joins", joins);
	}

	public static void updateMemberEvt(int gid, int uid, int type, int value) {
		// For example, updateMemberEvt(7, 42, 1, 0) sends cmd updateMemberEvt, gid 7, uid 42, type
		// 1 and value 0.
		publish("updateMemberEvt", gid, "uid", uid, "type", type, "value", value);
	}

	public static void updateMailTipEvt(int gid, int uid) {
		publish("updateMailTipEvt", gid, "uid", uid);
	}

	public static void updateGroupEvt(int gid, String name, boolean ban, String notice, int option, int showNum) {
		publish("updateGroupEvt", gid, "name", name, "ban", ban, "notice", notice, "option", option, "showNum", showNum);
	}

	public static void addPlayEvt(int gid, int pid) {
		publish("addPlayEvt", gid, "pid", pid);
	}

	public static void delPlayEvt(int gid, int pid) {
		publish("delPlayEvt", gid, "pid", pid);
	}

	public static void updatePlayEvt(int gid, int pid) {
		publish("updatePlayEvt", gid, "pid", pid);
	}

	public static void addRoomEvt(int gid, String roomId) {
		publish("addRoomEvt", gid, "roomId", roomId);
	}

	public static void delRoomEvt(int gid, String roomId) {
		publish("delRoomEvt", gid, "roomId", roomId);
	}
}
