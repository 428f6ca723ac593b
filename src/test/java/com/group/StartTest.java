/*
 * Checks what the server sets up when it starts and what its request checks refuse, through the
 * server that ServerTestBase starts. The route, token and flag tests send requests and compare
 * result codes. The Lua and scheduler tests read MainServer.lua_map and the default Quartz
 * scheduler, which they can reach only because the server runs in this JVM. The room-job and
 * cache-timer tests write Redis behind the server's back and poll until its timed work catches up.
 */
package com.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import com.data.cache.GroupCache;
import com.taurus.core.entity.TObject;

import redis.clients.jedis.Jedis;

/** The extension's start (routes, Lua scripts, room job) and the interceptor's checks. */
public class StartTest extends ServerTestBase {

	@Test
	public void everyControllerIsRouted() throws Exception {
		int uid = newUser();
		// get_groups needs no group id and succeeds.
		assertEquals(0, result(uid, "group/get_groups", "{}"));
		// Without an id these routes answer 1018, the code enter_group gives with no id, which
		// shows the request reached their group checks.
		assertEquals(1018, result(uid, "group/room/match_room", "{}"));
		assertEquals(1018, result(uid, "group/log/get_round_count", "{}"));
	}

	@Test
	public void loadLuaLoadsTheFourScripts() {
		assertEquals(4, MainServer.lua_map.size());
		try (Jedis jedis = redis(0)) {
			for (String name : new String[] { "mgr", "trade", "take_hp", "bank_hp" }) {
				// SCRIPT EXISTS looks up the stored hash in the Redis server's script cache.
				assertTrue(name, jedis.scriptExists(MainServer.lua_map.get(name)));
			}
		}
	}

	@Test
	public void roomJobDropsDeadRoomsFromTheIndex() throws Exception {
		Scheduler sched = StdSchedulerFactory.getDefaultScheduler();
		// Both jobs are registered under the job group named group.
		assertTrue(sched.checkExists(new JobKey("update_play_room", "group")));
		assertTrue(sched.checkExists(new JobKey("create_play_room", "group")));
		int gid = newGroup(newUser());
		String key = GroupCache.genRoomsKey(gid);
		// gone has no hash at all, over and dismissed have statuses 3 and 2, live has status 1,
		// and all four share one score.
		String gone = "room:" + nextId(), over = "room:" + nextId(), dismissed = "room:" + nextId(),
				live = "room:" + nextId();
		try (Jedis j0 = redis(0); Jedis j11 = redis(11)) {
			j0.hset(over, "status", "3");
			j0.hset(dismissed, "status", "2");
			j0.hset(live, "status", "1");
			j11.zadd(key, Map.of(gone, 11101.0, over, 11101.0, dismissed, 11101.0, live, 11101.0));
			// The room job runs on its own schedule, so the test polls until one member is left,
			// and that member must be live.
			assertTrue(poll(() -> j11.zcard(key) == 1));
			assertEquals(0, (long) j11.zrank(key, live));
		}
	}

	@Test
	public void cacheTimerClearsTheCaches() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		BooleanSupplier renamed = () -> {
			try {
				// The owner belongs to only this group, so it is the first one in the list.
				return "renamed".equals(post(owner, "group/get_groups", "{}").getTObject("data").getTArray("groups")
						.getTObject(0).getString("name"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		assertFalse(renamed.getAsBoolean());
		try (Jedis j11 = redis(11)) {
			j11.hset(GroupCache.genKey(gid), "name", "renamed");
		}
		// The name was written without bumping cache_ver, so the server still serves the cached
		// group with its old name.
		assertFalse(renamed.getAsBoolean());
		// a second instance's timer makes its first run at once
		MainServer second = new MainServer();
		try {
			assertTrue(poll(renamed));
		} finally {
			// Stops the extra instance so that its timer does not keep running.
			second.onStop();
		}
	}

	@Test
	public void tokenMustBelongToTheSession() throws Exception {
		int uid = newUser(), other = newUser();
		// A missing token, another user's token and a token with no hash all give 2.
		assertEquals(2, code(session(uid), null));
		assertEquals(2, code(session(uid), "t" + other));
		assertEquals(2, code(session(uid), "t" + nextId()));
	}

	@Test
	public void groupAndRoleFlagsRefuse() throws Exception {
		int owner = newUser(), outsider = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		String g = "{\"id\":" + gid;
		// First with no id, then with an id that no group has.
		assertEquals(1018, result(m, "group/enter_group", "{}"));
		assertEquals(1018, result(m, "group/enter_group", "{\"id\":" + nextId() + "}"));
		// A user who is not a member of the group.
		assertEquals(1002, result(outsider, "group/enter_group", g + "}"));
		// A plain member calling actions that the group's roles refuse to members.
		assertEquals(1022, result(m, "group/update_info", g + ",\"name\":\"x\"}"));
		assertEquals(1024, result(m, "group/get_members_count", g + "}"));
		assertEquals(1024, result(m, "group/get_take_info", g + "}"));
		assertEquals(1008, result(m, "group/get_ban_desk_list", g + ",\"tagId\":" + owner + "}"));
		// The owner banning pid 99, a play the group does not have.
		assertEquals(1007, result(owner, "group/ban_play", g + ",\"pid\":99,\"ban\":1}"));
	}

	@Test
	public void roomAndStopFlagsRefuse() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int m = newMember(gid, owner);
		String g = "{\"id\":" + gid + ",\"hp\":1}";
		String room = "room:" + nextId();
		try (Jedis j0 = redis(0); Jedis j11 = redis(11)) {
			// The member's session points at a room hash with status 1, which makes take_bank_hp
			// refuse with 1020.
			j0.hset(room, "status", "1");
			j0.hset(session(m), "room", room);
			assertEquals(1020, result(m, "group/take_bank_hp", g));
			j11.hset(GroupCache.genKey(gid), "stop", "1");
			// Bumps cache_ver so the server rebuilds the group with stop set; the cache-timer test
			// shows that a plain field write alone goes unseen.
			j11.hincrBy(GroupCache.genKey(gid), "cache_ver", 1);
		}
		assertEquals(1040, result(owner, "group/enter_group", g));
	}

	private static int code(String session, String token) throws Exception {
		// Built by hand instead of with post so the token header can be left out; it uses the same
		// port property and default as PORT.
		HttpURLConnection con = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + Integer.getInteger("test.port", 18091) + "/group/get_groups").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("session", session);
		if (token != null) {
			con.setRequestProperty("token", token);
		}
		con.getOutputStream().write("{}".getBytes());
		return TObject.newFromJsonData(new String(con.getInputStream().readAllBytes())).getInt("result");
	}

}
