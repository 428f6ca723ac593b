/*
 * Drives the group room endpoints over HTTP against the running server and checks the Redis state
 * each leaves behind: the session's room field, room hashes, the per-group sorted room index in
 * db11, diamond balances and events on the group_evt channel. Each test builds its own owner,
 * group and play through addPlay and seats members with player. It pushes a room id with freeRoom
 * before matching, since the room made takes that id. Tests for games 10 and 22 add a robot id to
 * the db3 robots set and take it out in finally, so later tests do not see it.
 */
package com.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import com.data.cache.GroupCache;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/** group/room: match_room, join_room, del__room. */
public class RoomTest extends ServerTestBase {

	@Test
	public void matchThenDelRoomPublishesBothEventsAndRefunds() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int pid = addPlay(owner, gid, nextId());
		int m = player(gid, owner);
		// Filled from the subscriber thread and read from the test thread, so it needs a
		// thread-safe list.
		List<String> events = new CopyOnWriteArrayList<>();
		// Released in onSubscribe, so match_room cannot publish before the listener is on the
		// channel.
		CountDownLatch subscribed = new CountDownLatch(1);
		JedisPubSub sub = new JedisPubSub() {
			@Override
			public void onSubscribe(String channel, int count) {
				subscribed.countDown();
			}

			@Override
			public void onMessage(String channel, String message) {
				ITObject evt = TObject.newFromJsonData(message);
				// Other tests publish on the same channel, so only this group's events are kept.
				if (evt.getInt("gid") == gid) {
					events.add(evt.getString("cmd") + ":" + evt.getString("roomId"));
				}
			}
		};
		// listener serves the subscription alone, since a subscribed Jedis connection cannot send
		// other commands.
		try (Jedis listener = redis(0); Jedis j0 = redis(0); Jedis j11 = redis(11)) {
			// subscribe blocks until unsubscribe, so it runs on its own thread.
			Thread t = new Thread(() -> listener.subscribe(sub, "group_evt"));
			t.start();
			assertTrue(subscribed.await(5, TimeUnit.SECONDS));
			String id = freeRoom();
			ITObject data = post(m, "group/room/match_room", "{\"id\":" + gid + ",\"pid\":" + pid + "}").getTObject("data");
			assertEquals(id, data.getString("room_id"));
			// server_ip carries the intranet field that addPlay wrote to the game-server hash, not
			// its ip of 1.2.3.4.
			assertEquals("10.0.0.1", data.getString("server_ip"));
			String room = "room:" + id;
			assertEquals(room, j0.hget(session(m), "room"));
			assertEquals("" + gid, j0.hget(room, "group"));
			// The room's score in the index is pid * 10000 + 1101; for pid 1003 that is 10031101.
			assertEquals(pid * 10000 + 1101, j11.zscore(GroupCache.genRoomsKey(gid), room), 0);
			// 1000 from newUser, less the 10 of pay1_2 in addPlay's game hash; the owner's balance
			// drops, not the matching member's.
			assertEquals("990", j0.hget(session(owner), "diamo"));
			assertEquals(0, result(owner, "group/room/del__room", "{\"id\":" + gid + ",\"roomId\":\"" + id + "\"}"));
			// del__room leaves the room hash with status 2 and gives the owner back the 10.
			assertEquals("2", j0.hget(room, "status"));
			assertEquals("1000", j0.hget(session(owner), "diamo"));
			// Events arrive on the subscriber thread, so the test waits until both are in.
			assertTrue(poll(() -> events.size() == 2));
			// Ends the blocking subscribe, so the thread can finish before the list is compared.
			sub.unsubscribe();
			t.join(5000);
			assertEquals(List.of("addRoomEvt:" + id, "delRoomEvt:" + id), events);
			// Removal from the index is polled, since it may land after del__room has replied.
			assertTrue(poll(() -> j11.zrank(GroupCache.genRoomsKey(gid), room) == null));
		}
	}

	@Test
	public void joinRoomJoinsUntilTheRoomIsFull() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int pid = addPlay(owner, gid, nextId());
		int a = player(gid, owner), b = player(gid, owner), c = player(gid, owner);
		String id = freeRoom();
		// a makes the room with the id pushed just before it, and b then joins that room by
		// room_id.
		post(a, "group/room/match_room", "{\"id\":" + gid + ",\"pid\":" + pid + "}");
		String join = "{\"id\":" + gid + ",\"room_id\":\"" + id + "\"}";
		assertEquals(id, post(b, "group/room/join_room", join).getTObject("data").getString("room_id"));
		try (Jedis j0 = redis(0)) {
			assertEquals("room:" + id, j0.hget(session(b), "room"));
			// the game server lists the seated players
			j0.hset("room:" + id, "players", "[" + a + "," + b + "]");
			// With maxPlayers 2 from addPlay, the two listed ids fill the room, so c is refused
			// with 10 and its session gets no room field.
			assertEquals(10, result(c, "group/room/join_room", join));
			assertNull(j0.hget(session(c), "room"));
		}
	}

	@Test
	public void matchRoomSkipsDeadRoomsAndRefusesBannedPlay() throws Exception {
		int owner = newUser();
		int gid = newGroup(owner);
		int pid = addPlay(owner, gid, nextId());
		int a = player(gid, owner), b = player(gid, owner);
		String dead = "room:" + nextId(), match = "{\"id\":" + gid + ",\"pid\":" + pid + "}";
		try (Jedis j0 = redis(0); Jedis j11 = redis(11)) {
			// A room hash with status 2, the status del__room leaves, indexed under this play's
			// score so that match_room finds it for the play.
			j0.hset(dead, "status", "2");
			j11.zadd(GroupCache.genRoomsKey(gid), pid * 10000 + 1101, dead);
			String id = freeRoom();
			assertEquals(id, post(a, "group/room/match_room", match).getTObject("data").getString("room_id"));
			// Matching passes over the dead room, opens the pushed one instead and drops the dead
			// room from the index.
			assertNull(j11.zrank(GroupCache.genRoomsKey(gid), dead));
			// Once the owner bans the play, match_room refuses b with 1038 and seats it in no
			// room.
			assertEquals(0, result(owner, "group/ban_play", "{\"id\":" + gid + ",\"pid\":" + pid + ",\"ban\":1}"));
			assertEquals(1038, result(b, "group/room/match_room", match));
			assertNull(j0.hget(session(b), "room"));
		}
	}

	@Test
	public void matchRoomOfGame10SendsARobotToRobotHost() throws Exception {
		// robot comes from nextId, so it never equals the game ids 10 and 22, since ids start
		// above 1000.
		int owner = newUser(), robot = nextId(), gid = newGroup(owner);
		try (Jedis j3 = redis(3)) {
			j3.sadd("robots", "" + robot);
		}
		// Unlike the nextId games of the tests above, game 10 makes the server call the robot host
		// after the match.
		int pid = addPlay(owner, gid, 10);
		int m = player(gid, owner);
		String id = freeRoom();
		try (ServerSocket server = new ServerSocket(8701, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(10000);
			assertEquals(0, result(m, "group/room/match_room", "{\"id\":" + gid + ",\"pid\":" + pid + "}"));
			try (Socket s = server.accept()) {
				s.setSoTimeout(10000);
				// The request is one JSON line: cmd 225 with roomid, groupid and robotid, the
				// robot being the one put in the robots set.
				ITObject msg = TObject.newFromJsonData(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
				assertEquals("225", msg.getString("cmd"));
				assertEquals(id, msg.getTObject("params").getString("roomid"));
				assertEquals(gid, (int) msg.getTObject("params").getInt("groupid"));
				assertEquals(robot, (int) msg.getTObject("params").getInt("robotid"));
			}
		} finally {
			try (Jedis j3 = redis(3)) {
				j3.srem("robots", "" + robot);
			}
		}
	}

	@Test
	public void robotClientHangsUpAndItsEventThreadEnds() throws Exception {
		int owner = newUser(), robot = nextId(), gid = newGroup(owner);
		try (Jedis j3 = redis(3)) {
			j3.sadd("robots", "" + robot);
		}
		int pid = addPlay(owner, gid, 10), m = player(gid, owner);
		freeRoom();
		try (ServerSocket server = new ServerSocket(8701, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(10000);
			assertEquals(0, result(m, "group/room/match_room", "{\"id\":" + gid + ",\"pid\":" + pid + "}"));
			try (Socket s = server.accept()) {
				s.setSoTimeout(15000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				assertEquals("225", TObject.newFromJsonData(in.readLine()).getString("cmd"));
				// null means the server closed the socket after its single request.
				assertNull(in.readLine());
			}
			// Once the server has hung up, no thread named tstse may be left running.
			assertTrue(poll(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "tstse".equals(t.getName()))));
		} finally {
			try (Jedis j3 = redis(3)) {
				j3.srem("robots", "" + robot);
			}
		}
	}

	@Test
	public void robotServerDownKeepsThePooledConnection() throws Exception {
		int owner = newUser(), robot = nextId(), gid = newGroup(owner);
		long conn;
		try (Jedis j3 = redis(3)) {
			j3.sadd("robots", "" + robot);
			// The id of the pooled db3 connection, compared again after the robot call.
			conn = j3.clientId();
		}
		// No socket is opened on 8701 in this test, so the robot host is down when the game 22
		// match tries it.
		int pid = addPlay(owner, gid, 22), m = player(gid, owner);
		freeRoom();
		// Watches db3 through a connection outside the pool, so polling never borrows the pooled
		// connection being checked.
		try (Jedis raw = new Jedis("127.0.0.1", Integer.getInteger("redis.port", 6379))) {
			raw.select(3);
			assertEquals(0, result(m, "group/room/match_room", "{\"id\":" + gid + ",\"pid\":" + pid + "}"));
			// The robot's wokelock key appears while the server handles the robot and is gone once
			// it is done.
			assertTrue(poll(() -> raw.exists("wokelock" + robot)));
			assertTrue(poll(() -> !raw.exists("wokelock" + robot)));
			try (Jedis j3 = redis(3)) {
				// The same client id shows that the db3 pool still holds the same connection after
				// the failed robot call.
				assertEquals(conn, (long) j3.clientId());
			}
		} finally {
			try (Jedis j3 = redis(3)) {
				j3.srem("robots", "" + robot);
			}
		}
	}

	/**
	 * Writes game:<game> in db1 and its game-server hash svr<game> in db0, then adds a play for
	 * that game through add_play and returns the pid from the reply's data.
	 */
	private static int addPlay(int owner, int gid, int game) throws Exception {
		try (Jedis j0 = redis(0); Jedis j1 = redis(1)) {
			// maxPlayers 2 caps the room at two players, and svr_list names the server hash
			// written below.
			j1.hset("game:" + game, Map.of("gameType", "1", "maxPlayers", "2", "opt1", "8", "pay1_2", "10",
					"svr_list", "svr" + game));
			j0.hset("svr" + game, Map.of("conns", "0", "ip", "1.2.3.4", "port", "9000", "intranet", "10.0.0.1"));
		}
		return post(owner, "group/add_play", "{\"id\":" + gid + ",\"hpOnOff\":0,\"gtype\":1,\"gameId\":" + game
				+ ",\"name\":\"p\",\"config\":{\"opt\":1},\"hpData\":{\"rewards_type\":1,\"rewardValueType\":1,"
				+ "\"rewards_val\":0,\"times\":1}}").getTObject("data").getInt("pid");
	}

	/**
	 * A new invited member whose db10 member hash g{gid}:m<uid> holds hp 1000.
	 */
	private static int player(int gid, int owner) throws Exception {
		int uid = newMember(gid, owner);
		try (Jedis j10 = redis(10)) {
			j10.hset("g{" + gid + "}:m" + uid, "hp", "1000");
		}
		return uid;
	}

	/** A fresh id at the tail of free_room, so the next room made takes it. */
	private static String freeRoom() {
		String id = "" + nextId();
		try (Jedis j1 = redis(1)) {
			j1.rpush("free_room", id);
		}
		return id;
	}

}
