/*
 * Shared harness for the group tests. startServer wipes all of Redis and the group tables once per
 * JVM, then runs the server in-process on PORT, and the helpers talk to it over HTTP with the
 * session and token headers a logged-in client sends. Accounts are written straight to Redis and
 * the database. Groups, members and partners go through the server's own endpoints (create_group,
 * invite_group_member, set_partner). All ids come from one counter, so data from different tests
 * never collide, though the stores are cleared only at start.
 */
package com.group;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;

import com.data.cache.GroupMemberCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.web.WebServer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.SetParams;

/**
 * Starts MainServer once through the host stand-in on a clean Redis and database, and sends
 * requests to it as a client does. Each test makes its own accounts and groups.
 */
public abstract class ServerTestBase {
	/**
	 * The same property and default that StartTest.code reads.
	 */
	private static final int PORT = Integer.getInteger("test.port", 18091);
	/**
	 * The first id handed out is 1001, above the fixed game ids 10 and 22 that the room tests use.
	 */
	private static final AtomicInteger IDS = new AtomicInteger(1000);
	/**
	 * Read and written only inside the synchronized startServer.
	 */
	private static boolean started;

	@BeforeClass
	public static synchronized void startServer() throws Exception {
		// @BeforeClass runs once per test class; only the first one starts the server, and later
		// ones keep its data.
		if (started) {
			return;
		}
		// Set before WebServer.main so they are in place when the server starts; robot.host points
		// robot calls at the test sockets on 127.0.0.1.
		System.setProperty("port", "" + PORT);
		System.setProperty("robot.host", "127.0.0.1");
		// A WORKDIR that is already given is kept; otherwise the current directory is used.
		if (System.getProperty("WORKDIR") == null) {
			System.setProperty("WORKDIR", System.getProperty("user.dir"));
		}
		// flushAll empties every database of the Redis server, not only the default one.
		try (Jedis jedis = Redis.use().getJedis()) {
			jedis.flushAll();
		}
		for (String table : new String[] { "groups", "group_member", "group_hp_log", "account", "room_rec_log",
				"group_member_log", "team_round_stat_day" }) {
			DataBase.use().executeUpdate("DELETE FROM " + table);
		}
		// Runs the server in this JVM, which lent and the MainServer checks in StartTest depend
		// on.
		WebServer.main(new String[] { "com.group.MainServer" });
		started = true;
	}

	/** Connections of db's pool now lent out (the server runs in this JVM). */
	protected static int lent(int db) throws Exception {
		// Reads Redis's private pool field by reflection; getNumActive is the count of connections
		// borrowed and not yet returned.
		Field f = Redis.class.getDeclaredField("pool");
		f.setAccessible(true);
		return ((JedisPool) f.get(Redis.use("group1_db" + db))).getNumActive();
	}

	/** Sends req while the target's member lock is held, runs other meanwhile, frees the lock; req's code. */
	protected static int whileLocked(int gid, int tag, Callable<Integer> req, Callable<Integer> other) throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try (Jedis j = redis(10)) {
			// The lock key for member tag of gid, in the form lock:{<member key>}.
			String lock = "lock:{" + GroupMemberCache.genKey(gid, tag) + "}";
			// NX fails if someone already holds the lock; PX 20000 lets it expire if the test dies
			// before the del.
			assertEquals("OK", j.set(lock, "test", SetParams.setParams().nx().px(20000)));
			Future<Integer> f = ex.submit(req);
			// Gives req time to reach the server and wait on the lock before other runs.
			Thread.sleep(1000);
			// other must succeed with 0 while the lock is still held.
			assertEquals(0, (int) other.call());
			j.del(lock);
			// Blocks until req replies, now that the lock is gone.
			return f.get();
		} finally {
			ex.shutdown();
		}
	}

	/** A fresh id, unique in the run: for users, groups and games. */
	protected static int nextId() {
		return IDS.incrementAndGet();
	}

	/**
	 * The same key form as AccountCache.genKey; post sends it as the session header.
	 */
	protected static String session(int uid) {
		return "a{" + uid + "}";
	}

	/** A new account as the login service leaves it: session hash, token hash, account row. */
	protected static int newUser() throws Exception {
		int uid = nextId();
		try (Jedis jedis0 = Redis.use().getJedis()) {
			// diamo 1000 is the balance the room tests start from.
			jedis0.hset(session(uid), Map.of("id", "" + uid, "nick", "u" + uid, "portrait", "p", "diamo", "1000",
					"mng", "2", "invitation", "1"));
			// t<uid> names the session it belongs to; post sends t<uid> as the token, and
			// tokenMustBelongToTheSession tests this pairing.
			jedis0.hset("t" + uid, "user", session(uid));
		}
		DataBase.use().executeUpdate(String.format("INSERT INTO account(id,nick) VALUES(%d,'u%d')", uid, uid));
		return uid;
	}

	/** POST /path as uid (session and token headers), body json; the reply object. */
	protected static ITObject post(int uid, String path, String json) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/" + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("session", session(uid));
		con.setRequestProperty("token", "t" + uid);
		try (OutputStream os = con.getOutputStream()) {
			os.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// HttpURLConnection throws IOException from getInputStream on an HTTP error status, so
		// only successful replies are parsed; the refusals the tests check come back as result
		// codes in the body.
		return TObject.newFromJsonData(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** The reply's result code. */
	protected static int result(int uid, String path, String json) throws Exception {
		return post(uid, path, json).getInt("result");
	}

	/** A group made by create_group with a new id from the free list; the owner is a new user. */
	protected static int newGroup(int owner) throws Exception {
		int gid = nextId();
		try (Jedis jedis1 = Redis.use("group1_db1").getJedis()) {
			// create_group takes its id from free_group, and the pushed gid is returned without
			// reading it back from the reply.
			jedis1.rpush("free_group", "" + gid);
		}
		ITObject reply = post(owner, "group/create_group", "{\"name\":\"club\",\"type\":1,\"pay_type\":1}");
		if (reply.getInt("result") != 0) {
			throw new IllegalStateException("create_group: " + reply.toJson());
		}
		return gid;
	}

	/** Invites a new user into the group by the owner (or a manager); the new member's uid. */
	protected static int newMember(int gid, int mgr) throws Exception {
		int uid = newUser();
		int code = result(mgr, "group/invite_group_member", "{\"id\":" + gid + ",\"tagId\":" + uid + "}");
		if (code != 0) {
			throw new IllegalStateException("invite_group_member: " + code);
		}
		return uid;
	}

	/** A JSON object of key, value pairs; a string that starts with { or [ goes in as JSON. */
	protected static String json(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		// Keys and values alternate, so an odd argument count throws
		// ArrayIndexOutOfBoundsException; json("id", 7, "opt", "[1]", "name", "p") gives
		// {"id":7,"opt":[1],"name":"p"}.
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			// Non-strings go in bare through toString, as do strings starting with { or [; other
			// strings are wrapped in quotes without escaping.
			boolean raw = !(v instanceof String) || ((String) v).matches("[\\[{].*");
			sb.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":").append(raw ? v : "\"" + v + "\"");
		}
		return sb.append('}').toString();
	}

	/** The reply's data; fails unless its result is 0. */
	protected static ITObject data(int uid, String path, String json) throws Exception {
		ITObject reply = post(uid, path, json);
		// The reply's JSON becomes the failure message.
		assertEquals(reply.toJson(), 0, (int) reply.getInt("result"));
		return reply.getTObject("data");
	}

	/** A new member of by's made partner by set_partner. */
	protected static int newPartner(int gid, int by) throws Exception {
		int uid = newMember(gid, by);
		data(by, "group/set_partner", json("id", gid, "tagId", uid, "opt", 1));
		return uid;
	}

	protected static String hget(int db, String key, String field) {
		try (Jedis jedis = redis(db)) {
			return jedis.hget(key, field);
		}
	}

	/** Waits up to 8 s for cond; whether it holds. */
	protected static boolean poll(BooleanSupplier cond) throws InterruptedException {
		// 80 tries with 100 ms sleeps make the 8 s; the check after the loop still counts a
		// condition that turns true during the last sleep, so cond may run 81 times.
		for (int i = 0; i < 80 && !cond.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return cond.getAsBoolean();
	}

	protected static Jedis redis(int db) {
		// Borrows from pool group1_db<db>; callers close it with try-with-resources to hand it
		// back.
		return Redis.use("group1_db" + db).getJedis();
	}

	protected static ITArray sql(String sql) throws Exception {
		return DataBase.use().executeQueryByTArray(sql);
	}
}
